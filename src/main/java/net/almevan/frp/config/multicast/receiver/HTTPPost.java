/*
 * Posts a text request to the configuration server, trying a list of URLs in order until one
 * completes, and returns the reply body as a string. For https URLs each connection gets a TLS
 * socket factory built with BrokerX509TrustManager and the JVM's default hostname verifier.
 * LiveStatusSender reuses this same setup. The public doPost is synchronized, so only one post
 * through it runs at a time.
 */
package net.almevan.frp.config.multicast.receiver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;

public class HTTPPost
{
    static Log log = Log.getLogFor( HTTPPost.class );
    
    /**
     * Cached on first use and set only to the JVM default verifier.
     */
    private static HostnameVerifier _hostname_verifier = null;
    
    public static synchronized String doPost( String request, URL[] url ) 
		throws Exception
    {
        String response = null;
        
            // The first URL that completes without an exception ends the loop. A failed attempt is
            // logged, pauses two seconds and leaves response null, so null is returned when every
            // attempt fails or the array is empty.
            for( int i = 0; i < url.length; i ++ ) try {
                // For https only the protocol, host and file are kept, so the port falls back to
                // the https default; the element in the caller's array is replaced, not just a
                // local copy.
                if( "https".equalsIgnoreCase( url[ i ].getProtocol() ) ) {
                    // Preserve _only_ these attributes of the URL
                    url[ i ] = new URL( "https", url[ i ].getHost(), url[ i ].getFile() );
                }
                response = doPost( request, url[ i ] );
                break;
            }  catch( Exception e ) {
                log.debug( "Could not connect to config server " + url[ i ] );
                log.debug( e.toString() );
                response = null;
                Utils.pause( 2000 );
            }

        return response;
    }
    
    private static String doPost( String request, URL url ) 
		throws Exception
    {
    	log.debug( "Connecting to " + url.toString() );
    	log.debug( "Request " + request );
    	
    	HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
    	
        if( "https".equalsIgnoreCase( url.getProtocol() ) ) {
            // https connections must be configured before the request is sent, so the TLS setup
            // happens right after opening.
            prepareHttpsConnection( (HttpsURLConnection)httpURLConnection );
        }

        FRPGlobals globals = FRPGlobals.getInstance();
        httpURLConnection.addRequestProperty( "User-Agent", globals.getUserAgent() );

        httpURLConnection.setDoInput( true );
        httpURLConnection.setDoOutput( true );
        httpURLConnection.setRequestMethod( "POST" );
        
        StringBuffer stringBuffer = new StringBuffer();
        try {
            OutputStream outputStream = httpURLConnection.getOutputStream();
            // The writer uses the platform default charset, and the reply is decoded with the same
            // default below.
            OutputStreamWriter out = new OutputStreamWriter( outputStream );
            out.write( request.toCharArray() );
            out.flush();
            out.close();

            InputStream inputStream = httpURLConnection.getInputStream();
            byte[] buff = new byte[ 128 ];
            int read;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // Reads 128-byte chunks until read returns 0 or -1; the whole body is buffered in
            // memory before it is turned into a string.
            while ( ( read = inputStream.read( buff, 0, 128 ) ) > 0 )
            {
                bytes.write( buff, 0, read );
            }
            stringBuffer.append( bytes.toString() );
            inputStream.close();
        } finally {
            // Disconnect runs even when writing or reading throws; the exception still reaches the
            // caller's loop, which then tries the next URL.
            httpURLConnection.disconnect();
        }
        httpURLConnection = null;        
    	
    	return stringBuffer.toString();
    }
    
    /**
     * Public so LiveStatusSender can apply the same TLS setup. With null key managers SSLContext
     * falls back to the provider default, and trust decisions go to BrokerX509TrustManager.
     */
    public static void prepareHttpsConnection( HttpsURLConnection https_conn ) 
		throws IOException
    {
        https_conn.setAllowUserInteraction( true );
        https_conn.setHostnameVerifier( getHostNameVerifier() );

        X509TrustManager tm = new BrokerX509TrustManager();
        X509TrustManager[] tma ={ tm };
        KeyManager[] km = null;
        try {
            SSLContext sslContext = SSLContext.getInstance( "TLS" );
            sslContext.init( km, tma, new SecureRandom() );

            SSLSocketFactory sf = sslContext.getSocketFactory();
            https_conn.setSSLSocketFactory( sf );
        } catch( NoSuchAlgorithmException nsae ) {
            // Setup failures are rethrown as IOException carrying only the message, so callers
            // treat them like connection errors.
            throw new IOException( nsae.getMessage() );
        } catch( KeyManagementException kme ) {
            throw new IOException( kme.getMessage() );
        }
    }

    private static HostnameVerifier getHostNameVerifier() {
        if( _hostname_verifier == null ) {
            _hostname_verifier = HttpsURLConnection.getDefaultHostnameVerifier();
        }

        return _hostname_verifier;
    }
}
