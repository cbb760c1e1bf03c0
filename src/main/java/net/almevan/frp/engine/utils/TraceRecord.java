/*
 * Holds the last native-call mark (version, OS family, feature and message) and persists it as XML
 * in logs/trace.xml under the working directory, through Castor's default bean mapping. store
 * overwrites the file, load reads it once and then discards it or moves it aside as
 * trace.xml.prev, and delete removes it. Castor builds and reads the record through the public
 * no-argument constructor and the getters and setters.
 */
package net.almevan.frp.engine.utils;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;

import net.almevan.log.Log;
import net.almevan.util.Platform;

import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;

public class TraceRecord
{
    public static final String TRACE_FILENAME = "trace.xml";
    private static Log log = Log.getLogFor(TraceRecord.class);
    private String version = null;
    private String message = null;
    private String os = null;
    private String feature = null;
    
    public TraceRecord()
    {
    }
    
    public void store()
    {
        store(this);
    }
    
    static public void store(TraceRecord record)
    {
        FileWriter fw = null;
        try {
            // Each store replaces the whole file; a failure is only logged, so callers never see
            // it.
            fw = new FileWriter(new File("./logs", TRACE_FILENAME));
            Marshaller.marshal(record, fw);
            fw.close();
            fw = null;
        } catch (Exception e) {
            log.error("Failed to store trace record, reason: " + e.getMessage());
            if (fw != null) {
                try { fw.close(); } catch (Exception ce) {}
            }
        }
    }
    
    static public TraceRecord load()
    {
        TraceRecord result = null;
        File traceFile = new File("./logs", TRACE_FILENAME);
        // No file means there is no earlier record, not an error.
        if (!traceFile.exists())
            return null;
        FileReader fr = null;
        try {
            fr = new FileReader(traceFile);
            result = (TraceRecord)Unmarshaller.unmarshal(TraceRecord.class, fr);
            // an open reader would keep the file from being renamed or deleted on some platforms
            fr.close();
            fr = null;
            // A record from another OS family is rejected and the file is left in place; a record
            // with no os throws here and is deleted below.
            if (!result.getOs().equalsIgnoreCase(Platform.get_OSFamily()))
                    return null;
            log.debug("Successfully loaded trace record: " + result.toString());
            // Moving the file aside means a later run that stores nothing will not load this same
            // record again.
            traceFile.renameTo(new File("./logs", TRACE_FILENAME + ".prev"));
            log.debug("Renamed trace file to .prev");
            return result;
        } catch (Exception e) {
            log.error("Failed to load trace record from file: " + traceFile);
            if (fr != null) {
                try { fr.close(); } catch (Exception ce) {}
            }
            // An unreadable file is deleted so the next start does not try it again.
            traceFile.delete();
            return null;
        }
    }
    
    public void delete()
    {
        // Acts on the fixed path, whatever record this instance holds.
        File traceFile = new File("./logs", TRACE_FILENAME);
        traceFile.delete();
    }
    
    public String getFeature()
    {
        return feature;
    }
    
    public void setFeature(String feature)
    {
        this.feature = feature;
    }
    
    public String getOs()
    {
        return os;
    }
    
    public void setOs(String type)
    {
        this.os = type;
    }
    
    public String getMessage()
    {
        return message;
    }
    
    public void setMessage(String message)
    {
        this.message = message;
    }
    
    public String getVersion()
    {
        return version;
    }
    
    public void setVersion(String version)
    {
        this.version = version;
    }
    
    public String toString()
    {
        StringBuffer buffer = new StringBuffer();
        buffer.append("TraceRecord [");
        buffer.append("feature=").append(this.feature);
        buffer.append(", message=").append(this.message);
        buffer.append(", os=").append(this.os);
        buffer.append(", version=").append(this.version);
        buffer.append("]");
        return buffer.toString();
    }
    
}
