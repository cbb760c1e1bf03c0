/*
 * Static helpers for splitting and joining delimited strings and for a line protocol: writeLine
 * always sends a ">>" marker line and then a length-prefixed UTF string, which getNextLine
 * recognises. Other helpers cover hex conversion used by encryptString, discovery of local IPv4
 * addresses filtered by the exclude list in FRPGlobals, splitting license strings, and Castor XML
 * round trips. FRPGlobals also supplies the cipher algorithm name used for both the key and the
 * cipher. isIPAddress builds on makeList, and getLocalAddresses builds on both isIPAddress and
 * filterLocalAddresses.
 */
package net.almevan.frp.engine.utils;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.security.Key;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import net.almevan.frp.engine.FRPGlobals;
import net.almevan.log.Log;

import org.exolab.castor.xml.MarshalException;
import org.exolab.castor.xml.Marshaller;
import org.exolab.castor.xml.Unmarshaller;
import org.exolab.castor.xml.ValidationException;

public class Utils
{

    private static int JSP_MONDAY = 1;
    /**
     * Calendar.MONDAY is 2, so diff is 1; getCalendarDay adds it to map a day number where Monday
     * is 1 onto Calendar's numbering.
     */
    private static int diff = Calendar.MONDAY - JSP_MONDAY ;

    static Log log = Log.getLogFor(Utils.class);

    
    /**
    * Create an ArrayList of the objects in 'value' separated by 'delim'.
    * @param value Value String split on 'delim' characters.
    * @param delim String containing delimiter characters.
    * @return List Returns an ArrayList of the objects in 'value'
    *             separated by 'delim' characters. Returns any empty
    *             List if 'value' is null.
    */
    static public List makeList(String value, String delim)
    {    
        // A value starting with a comma, whatever delim is, gets a leading empty entry; tokens are
        // trimmed and adjacent delimiters yield no empty token, so ",a,,b " with "," gives ["",
        // "a", "b"].
        List value_list = new ArrayList();
        
        if ((value != null) && ((value == null) || (value.trim().length() != 0))) {
            if (value.charAt(0) == ',')
                value_list.add("");
            StringTokenizer st = new StringTokenizer(value.trim(), delim);
            while (st.hasMoreTokens()) {
                value_list.add(st.nextToken().trim());
            }
        }
        return value_list;
    }
   
   
   static public String list2String(List list, String separator) {
           
       // Each entry is cast to String and joined with the separator between entries only, so
       // ["a","b"] with "," gives "a,b" and an empty list gives "".
       String result = "";
       for(int index=0; index < list.size(); index++) {
           
           // skip the first one
           if (index > 0)
               result += separator;
           
           String currentEntry = (String) list.get(index);
           result += currentEntry;
       }
       return result;
   }
   
   static public String getNextLine(InputStream in_stream, int max_chars)
           throws IOException
       {
   
           StringBuffer sb = new StringBuffer();
           char c;
           // Reads one byte per char, up to max_chars bytes, and stops at a newline (not kept) or
           // at end of stream; a '\r' before the newline is kept.
           for(int i = 0; i < max_chars; i++) {
               int r = in_stream.read();
               if (r == -1)
                   break;
               c = (char) r;
               if (c == '\n')
                   break;
               sb.append(c);
           }
   
           String firstLine = sb.toString();
           sb = null;
   
           // A first line of ">>", as writeLine sends, announces a length-prefixed modified UTF-8
           // string; if the stream ends while reading it, the result is "".
           if (! firstLine.equalsIgnoreCase(">>"))  // a simple non-Unicode message
               return firstLine;
           else {      // Unicode message
               DataInputStream dis = null;
               // DataInputStream adds no buffer, so wrapping the stream here consumes no bytes
               // beyond the string.
               if (in_stream instanceof DataInputStream)
                   dis = (DataInputStream) in_stream;
               else
                   dis = new DataInputStream(in_stream);
               try {
                   String line = dis.readUTF();
                   return line;
               } catch (EOFException eofe) {
                   return "";
               }
           }
       }
   
   static public void writeLine(OutputStream out_stream, String mesg)
           throws IOException
       {
           // writeUTF then writes a two-byte length and the text, and it throws for text longer
           // than 65535 encoded bytes.
           String token = ">>"; // Unicode message signal
           out_stream.write(token.getBytes());
           out_stream.write('\n');
   
           DataOutputStream dos = new DataOutputStream(out_stream);
           dos.writeUTF(mesg);
           dos.flush();
       }
   
   static public Key getEncryptionKey(byte[] session_key_bytes)
   {
       FRPGlobals globals = FRPGlobals.getInstance();
       // The raw bytes become a key for the algorithm named in FRPGlobals; a null array makes
       // SecretKeySpec throw IllegalArgumentException.
       return new SecretKeySpec(session_key_bytes, globals.getCryptAlgo());
   }


static public String encryptString(String s, byte[] encryption_key_bytes)
{
    // The key is built outside the try, so its errors reach the caller; any cipher failure is
    // logged at debug level and gives null.
    Key key = getEncryptionKey(encryption_key_bytes);

    byte[] enc_b;
    
    try {
        FRPGlobals globals = FRPGlobals.getInstance();
        Cipher cipher = Cipher.getInstance(globals.getCryptAlgo());
        cipher.init(Cipher.ENCRYPT_MODE, key);
        // The string is encoded with the platform default charset before it is encrypted.
        enc_b = cipher.doFinal(s.getBytes());
    } catch (Throwable t) {
        log.debug("", t);
        return null;
    }
       
    return bytes_to_hex(enc_b);
}

static public void byte_to_hex(byte b, StringBuffer buf) {

   char hexChars[] = {
       '0', '1', '2', '3', '4', '5', '6', '7',
       '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'
   };

   // Masking before shifting keeps the sign bits out: byte -1 gives high 15 and low 15, so "FF".
   int high = ((b & 0xf0) >> 4);
   int low = (b & 0x0f);

   buf.append(hexChars[high]);
   buf.append(hexChars[low]);
}

static public String bytes_to_hex(byte[] block)
{
    StringBuffer buf = new StringBuffer();
   int len = block.length;
   int k = 0;
   for (int i = 0; i < len; i++) {
       k++;
       byte_to_hex(block[i], buf);
   }
   return buf.toString();
}

static public void pause(long ms)
{
    // An interruption or a negative time is logged and swallowed, and the thread's interrupt flag
    // is left cleared.
    try { Thread.sleep(ms); } catch (Exception e) {
        log.debug("Sleep interrupted");
    }
}



static public void dissolve(InputStream istream)
{
    try {
        byte[] b = new byte[10000];
        int n;
        while(true) {
            // Discards only what available() reports as readable without blocking, growing the
            // buffer when more is reported; it stops at zero, and stops silently on IOException.
            n = istream.available();
            if (n < 1)
                break;
            if (n > b.length)
                b = new byte[n];
            istream.read(b);
        }
    } catch (IOException ioe) {
        // no problem, just ignore it
    }
}

static public int getCalendarDay(int jsp_day)
{
    // With diff 1, day 1 gives 2 (Calendar.MONDAY), and day 7 gives 8 % 8 = 0, which becomes 1
    // (Calendar.SUNDAY).
    int cal_day = (jsp_day + diff) % 8;
    if (cal_day == 0)
        cal_day = 1;
    return cal_day;
}

static public void main(String[] args)
{
    try {
        // Prints the current time in the default DateFormat, then parses a fixed sample string and
        // prints any failure.
        DateFormat df = DateFormat.getInstance();

        String s = df.format(Calendar.getInstance().getTime());

        System.out.println(s);

        System.out.println(df.parse("10/7/03 1:54 PM"));
    } catch (Exception e) {
        e.printStackTrace();
    }
}

static public void closeInStream(InputStream stream) {
    // Any exception is ignored, including the one a null stream raises.
    try { stream.close(); } catch(Exception e) {}
}

static public void closeOutStream(OutputStream stream)
{
    try { stream.close(); } catch(Exception e) {}
}

public static List getLocalAddresses() 
{
    
    List addr_list = new ArrayList();
    
    try { // new way
        
        // Only addresses whose text is a dotted quad are kept, so IPv6 addresses are dropped here.
        Enumeration inets = NetworkInterface.getNetworkInterfaces();
        while(inets.hasMoreElements()) {
            NetworkInterface ni = (NetworkInterface) inets.nextElement();
            Enumeration addr = ni.getInetAddresses();
            while(addr.hasMoreElements()) {
                InetAddress inet = (InetAddress) addr.nextElement();
                String hostAddress = inet.getHostAddress();
                if (!isIPAddress(hostAddress))
                    continue;
                addr_list.add(inet);
            }
        }
    } catch(Exception e) { // ok then, old way
        // The fallbacks run only when enumeration threw before collecting anything, and their
        // addresses skip the dotted-quad check.
        if (addr_list.isEmpty()) { // but nevertheless
             try {
                 InetAddress[] inets = 
                     InetAddress.getAllByName(InetAddress.getLocalHost().getCanonicalHostName());
                 for(int i = 0; i < inets.length; i++)
                     addr_list.add(inets[i]);
             } catch (Exception ee) { // so then, even older way
                 try {
                     addr_list.add(InetAddress.getLocalHost());
                 } catch (UnknownHostException uhe) {
                     log.debug("", uhe);
                 }
             }
        }  
    }
    
    // Now the result is in the addr_list, some adresses now should be filtered out
    return filterLocalAddresses(addr_list);
}


public static List filterLocalAddresses(List addr_list) 
{
    List result = new ArrayList();
    
    FRPGlobals globals = FRPGlobals.getInstance();
    // Exclusion compares each address text with the list entries by equals, so entries must be
    // written in the same dotted form.
    List addr_to_ignore = globals.getTcpExcludeIPs();
    
    for(int i = 0; i < addr_list.size(); i++) {
        InetAddress local_address = (InetAddress) addr_list.get(i);
        final String _ip = local_address.getHostAddress();
        if (! addr_to_ignore.contains(_ip))
            result.add(local_address);
    }
    
    return result;
}

static public byte hex_to_byte(int k)
{
    // ASCII '0'..'9' (48..57) become 0..9 and 'A'..'F' (65..70) become 10..15; any code of 65 or
    // more takes the letter branch.
    if (k >= 65) {
        k = 10 + (k - 65);
    } else k = k - 48;
    return (byte) k;
}

static public byte[] hex_to_bytes(String hex)
{
    
    StringBuffer sb = new StringBuffer();
    for(int i = 0; i < hex.length(); i++) {
        int k = hex.charAt(i);
        // Newlines, carriage returns and spaces are removed first, so wrapped hex text can be
        // decoded.
        if ((k == '\n') || (k == '\r') || (k == ' ')) continue;
        sb.append((char)k);
    }
    hex = sb.toString();
    
    
    // Pairs are read high digit first, and an odd final digit is ignored, so "0A1F" gives 0x0A,
    // 0x1F.
    int n = hex.length() / 2;
    byte[] b = new byte[n];
    for(int i = 0; i < n; i++) {
        int j = i * 2;
        int k1 = hex.charAt(j);
        int k2 = hex.charAt(j + 1);
        b[i] = (byte) (hex_to_byte(k1) * 16 + hex_to_byte(k2));
    }
    
    return b;
}


static public String long2ShortHostName(String originalHostName) {
    
    if (originalHostName == null)
        return null;
    
    // is it an IP address?
    if (Utils.isIPAddress(originalHostName))
        return originalHostName;
    
    // Keeps the text before the first dot, so "host.example.com" gives "host"; IP addresses, names
    // without a dot and names starting with a dot come back unchanged.
    int justHostPosition = originalHostName.indexOf(".");
    if (justHostPosition <= 0)
        return originalHostName;
    
    // cut it!
    return originalHostName.substring(0, justHostPosition);
}


static public boolean isIPAddress(String address) {
    
    List components = makeList(address, ".");
    
    if (components.size() != 4)
        return false;
    
    for(int index = 0; index<4; index++) {
        try {
            final int number = Integer.parseInt((String) components.get(index));
            if ((number < 0) || (number > 255))
                return false;
        }
        catch(Exception ex) {
            return false;
        }
    }
    
    return true;
}

public static int translateThrottleFactor(int throttle)
{
    // Integer division, so 10 gives 2 and any value below 4 gives 0.
    return throttle / 4;
}

public static String getLicenseKey(String license)
{
    // Returns the text before the first colon, so "K1:ok" gives "K1"; without a colon the result
    // is "", and a null license throws.
    String key = "";
    int n = license.indexOf(':');
    if (n > -1) {
        key = license.substring(0, n);
    }
    return key;
}

public static String getLicenseStatus(String license)
{
    // Returns the text after the first colon, or the whole string when there is none; a null
    // license ends in the catch and gives "".
    String status = "";
    try {
        int n = license.indexOf(':');
        if (n > -1) {
            status = license.substring(n + 1);
        } else {
            status = license;
        }
    } catch (Exception e) {
        // Something wrong with license string - just ignore it, the default is set
    }
    return status;
}

public static String getObjectAsXML(Object o)
    throws MarshalException, ValidationException
    {
    StringWriter sw = new StringWriter();
    // Castor marshals o into the in-memory writer, and the collected text is returned.
    Marshaller.marshal(o, sw);
    return sw.toString();
}

public static Object getXMLasObject(Class clazz, String xml)
    throws MarshalException, ValidationException
    {
    StringReader sw = new StringReader(xml);
    Object o = Unmarshaller.unmarshal(clazz, sw);
    return o;
}
    static Class class$(String x0)
    {
        try {
            // A missing class is rethrown as NoClassDefFoundError with the same message.
            return Class.forName(x0);
        }
        catch(ClassNotFoundException x1) {
            throw new NoClassDefFoundError(x1.getMessage());
        }
    }

}
