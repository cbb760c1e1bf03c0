/*
 * Keeps one process-wide tracker that saves the latest native-call mark in a TraceRecord file. At
 * construction it reports the feature a previous run was inside when that run stopped. Each
 * trackCall overwrites the single record and stores it. stop deletes the file and drops the
 * instance, so the next getInstance reloads.
 */
package net.almevan.frp.engine.utils;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.log.Log;

public class JNITrackFactory
{
    static private JNITrackFactory tracer = null;
    private Log log = null;
    
    static public final String BEFORE = "BEFORE";
    static public final String AFTER = "AFTER";
    
    static public final String POSIX = "POSIX";
    static public final String ACL = "ACL";
    static public final String XATTR = "XATTR";
    static public final String RT = "RT";
    
    static private String version = null;
    
    private TraceRecord traceRecord = null;
    
    private String failedFeature = null;
    synchronized public String getFailedFeature() {
        return failedFeature;
    }
    synchronized public void setFailedFeature(String failedFeature) {
        this.failedFeature = failedFeature;
    }
    
    synchronized static public JNITrackFactory getInstance()
    {
        if (tracer == null)
            tracer = new JNITrackFactory();
        return tracer;
    }
    
    private JNITrackFactory()
    {
        log = Log.getLogFor(this.getClass());
        
        FRPGlobals globals = FRPGlobals.getInstance();
        version = globals.getAppVersion();
        
        // load gives null when there is no file, when the file was written on another OS family,
        // or when it cannot be read; only such a fresh record gets the current version.
        traceRecord = TraceRecord.load();
        
        if (traceRecord == null) {
            traceRecord = new TraceRecord();
            traceRecord.setVersion(version);
        } else {
            // A last mark of BEFORE means the previous run entered that feature's native call and
            // never wrote its AFTER mark.
            if (traceRecord.getMessage().startsWith(BEFORE)) {
                failedFeature = traceRecord.getFeature(); 
            }
        }
    }
    
    synchronized public void trackCall(String os, String feature, String message)
    {
        // Features that toFeature maps to "" are not recorded, so the last mark stays as it was.
        if ((feature == null) || (feature.trim().equals("")))
            return;
        traceRecord.setOs(os);
        traceRecord.setFeature(feature);
        traceRecord.setMessage(message);
        
        traceRecord.store();
    }
    
    static public String toFeature(String signature)
    {
        if (signature.startsWith("WinDirWatcher.readDirectoryChanges"))
            return "";
        
        // The class is the text before the first dot, so AclMain.m(..) gives ACL; a signature
        // without a dot makes substring throw.
        String className = signature.substring(0, signature.indexOf('.'));
        if (className.equals("FileIO"))
            return RT;
        if (className.equals("WinDirWatcher"))
            return RT;
        if (className.equals("AclMain"))
            return ACL;
        if (className.equals("OSXJNIWrapper"))
            return XATTR;
        if (className.equals("File"))
            return POSIX;
        if (className.equals("FileStatus"))
            return POSIX;
        
        return "";
    }
    
    synchronized public void stop()
    {
        traceRecord.delete();
        // getInstance locks the class, so clearing tracer takes that same lock.
        synchronized (JNITrackFactory.class) {
            tracer = null;
        }
    }
}
