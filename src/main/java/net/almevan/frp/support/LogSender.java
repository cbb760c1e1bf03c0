/*
 * Uploads the application's log files to a support server in one exchange. sendLogFile first posts
 * to the configured log destination URL to get a binary token and a cookie. It then encrypts a
 * fixed text with the token as a Blowfish key and zips the files listed by LogPropertiesManager
 * into a temp file. The zip is uploaded with the encrypted value, the cookie and the user's
 * fields, and the temp file is deleted. Each step returns at its first failure, so later steps
 * never run on a partial result.
 */
package net.almevan.frp.support;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import net.almevan.frp.config.Configurator;
import net.almevan.frp.engine.replication.FileUtils;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.log.LogPropertiesManager;
import net.almevan.util.HttpUtils;

import java.util.Base64;

public class LogSender
{
    /**
     * The throwaway instance only supplies LogSender's class to Log.getLogFor.
     */
    private static Log log = Log.getLogFor((new LogSender()).getClass());
        
    public static final String FAILURE                 = "FAILURE";
    public static final String SET_COOKIE              = "set-cookie";
    public static final String UPLOAD_FILE_PREFIX      = "LogFiles";
    public static final String UPLOAD_FILE_SUFFIX      = ".zip";
    public static final String TEXT_TO_ENCODE          = "AlmevanFRP";
    
    // Maximum size of uploaded zip file
    public static final int    MAX_FILE_SIZE           = 20000000;     // 20 meg
    
    /**
     * Every failure return begins with FAILURE followed by a reason, and success returns exactly
     * "OK", so callers can test the prefix.
     */
    @SuppressWarnings("unchecked")
    public static String sendLogFile(String emailAddress, String comments, String serverName)
    {
        String key = "";
        byte[] binaryKey = null;
        String sendLogURL = Configurator.getInstance().getLogDestinationURL();

        HashMap<String, String> postParms = new HashMap<String, String>();
        postParms.put("emailAddress", emailAddress);
        postParms.put("comments", comments);
        postParms.put("serverName", serverName);
        
        // The same postParms map is passed later as the upload's form fields.
        HttpUtils.constructPostParameters(postParms);
        
        // Passed to the token post and not used again.
        HashMap<String, String> requestParms = new HashMap<String, String>();
        
        HashMap<String, Object> headerFields = new HashMap<String, Object>();
        // After the post, the set-cookie entry is read back from this same map; if it is null
        // there, the method returns a security failure.
        headerFields.put(SET_COOKIE, ""); 
        
        try
        {
            // Post to the server to get the token and also the cookie from the server
            binaryKey= HttpUtils.performHTTPPost(sendLogURL, "", requestParms, headerFields, log);  
        }
        catch (Exception ex)
        {
            log.error("problem getting token from web server "+ex.getMessage());
            log.debug("problem getting token from web server ", ex);
            return FAILURE + " - Could not communicate with FileReplicationPro\u00ef\u00bf\u00bds support server";
        }
                   
        List<String> cookieList;
        Object objCookie = headerFields.get(SET_COOKIE);
        if(objCookie!=null)
        {
            // Only element 0 of this list is used later, as the cookie value of the upload.
            cookieList = Utils.makeList((String)headerFields.get(SET_COOKIE), ";");
        }
        else
        {
            log.error("unable to get cookie from web server ");
            return FAILURE + " - Security problem with FileReplicationPro\u00ef\u00bf\u00bds support server";
            
        }  
        

        SecretKey keySpec;
        
        // Encrypt the string used to validate message with the supplied binary secret key
        log.debug("Current token length=" + binaryKey.length);

        String signedKey = null;;
        try
        {
            // The token bytes are the Blowfish key. Blowfish in the JCE accepts 4 to 56 bytes, and
            // any other length throws, which the catch turns into a FAILURE return.
            keySpec = new SecretKeySpec(binaryKey, "Blowfish");
            // With no mode or padding given, SunJCE uses ECB with PKCS5 padding: the 10-byte text
            // pads to 16 bytes, which Base64 turns into 24 characters, short enough that the MIME
            // encoder adds no line break.
            Cipher cipher = Cipher.getInstance("Blowfish");
            cipher.init(Cipher.ENCRYPT_MODE, keySpec);
            byte[] message = TEXT_TO_ENCODE.getBytes("UTF8");
            
            byte[] encodedMessage = cipher.doFinal(message);
            
            signedKey = Base64.getMimeEncoder().encodeToString(encodedMessage);
        } 
        catch (Exception e) 
        {
            log.error("unable to encode message "+e.getMessage());
            log.debug("unable to encode message ", e);
            return FAILURE + " - Security error - signature does not match FileReplicationPro\u00ef\u00bf\u00bds support server";
        }
        
        LogPropertiesManager logPropertiesManager = LogPropertiesManager.getInstance();
        HashMap<String, String> logFileList = logPropertiesManager.getLogFileList();
        
        // Create a temp zip file for the log files
        File tempFile = null;
        
        try
        {
            // The temp file is created in the JVM's default temp directory with a name that starts
            // with LogFiles and ends with .zip.
            tempFile = File.createTempFile(UPLOAD_FILE_PREFIX, UPLOAD_FILE_SUFFIX);
        }
        catch (Exception e)
        {
            log.error("Error creating temp zip file " +e.getMessage());
            return  FAILURE + " - Could not create zip file ";
            
        }
        
        // Add all the files to the Zip file
        try
        {
            FileUtils.zipFiles(tempFile, logFileList);
        }
        catch (Exception e)
        {
            // A partly written zip is removed before the method returns.
            if(tempFile.exists())
            {
                tempFile.delete();
            }
            
            log.error("Error compressing log files");
            return FAILURE + " Error adding log files to Zip file";
        }
        
        // Make sure the zip file is not larger than MAX_FILE_SIZE
        if(tempFile.length()>MAX_FILE_SIZE)
        {
            log.error("Error - Zip file size is " + tempFile.length() + " maximum zip file size allowed is " + MAX_FILE_SIZE);
            tempFile.delete();
            return FAILURE + " Compressed zip log files exceed maximum size of 20 Megabytes";
        }
        
        
        HashMap<String, Object> parms = new HashMap<String, Object>();
        // The encrypted text goes out as the X-FRP header together with the first cookie entry, to
        // the same URL the token came from.
        parms.put("X-FRP", signedKey);
        parms.put("cookie",cookieList.get(0));
        
    
        try
        {
            HttpUtils.uploadFile(tempFile.getAbsolutePath(), sendLogURL, postParms, parms, new HashMap<String, Object>(), log);
        }
        catch (Exception ex)
        {
            tempFile.delete();
            log.error("problem uploading file to web server "+ex.getMessage());
            log.debug("problem uploading file to web server ", ex);
            return FAILURE + " Problem uploading log files to FileReplicationPro\u00ef\u00bf\u00bds support server";
        }
        
        // Delete zip file after the upload
        FileUtils.delete_files(tempFile);
        
        return  "OK";
    }
}
