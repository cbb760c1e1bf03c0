package net.almevan.frp.config.multicast.receiver;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trust manager for the HTTPS connections to the console. It hands each decision to the JVM's
 * default X509 trust manager (the cacerts trust store, or the one named by
 * javax.net.ssl.trustStore), so a console certificate is trusted exactly as the JVM would trust
 * it.
 */
public class BrokerX509TrustManager implements X509TrustManager
{
    private X509TrustManager _default_tm = null;

    public BrokerX509TrustManager() throws IOException
    {
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance( TrustManagerFactory.getDefaultAlgorithm() );
            tmf.init( ( KeyStore ) null );
            TrustManager[] tms = tmf.getTrustManagers();
            for( int i = 0; i < tms.length; i ++ ) {
                if( tms[ i ] instanceof X509TrustManager ) {
                    _default_tm = ( X509TrustManager ) tms[ i ];
                    break;
                }
            }
        } catch( GeneralSecurityException gse ) {
            throw new IOException( gse.getMessage() );
        }
        if( _default_tm == null ) {
            throw new IOException( "No default X509 trust manager" );
        }
    }

    public void checkClientTrusted( X509Certificate[] chain, String authType ) throws CertificateException
    {
        _default_tm.checkClientTrusted( chain, authType );
    }

    public void checkServerTrusted( X509Certificate[] chain, String authType ) throws CertificateException
    {
        _default_tm.checkServerTrusted( chain, authType );
    }

    public X509Certificate[] getAcceptedIssuers()
    {
        return _default_tm.getAcceptedIssuers();
    }
}
