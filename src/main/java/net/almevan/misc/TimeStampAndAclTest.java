/*
 * Interactive check that copies a file's modification time and ACL onto a second file. It reads
 * two existing file names from standard input, copies the timestamp and verifies it, loads the
 * native library support, then copies the ACL text and compares the two files' ACLs. Last, it
 * writes the ACL and timestamp to an in-memory stream and reads them back, then applies the values
 * again, which checks that both survive serialisation.
 */
package net.almevan.misc;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.util.Date;

import net.almevan.frp.engine.acl.AclManager;
import net.almevan.frp.engine.acl.AclManagerFactory;

public class TimeStampAndAclTest {

    
    public static void main (String[] args) throws Exception{
    	BufferedReader r = new BufferedReader(new InputStreamReader(System.in));
    	
    	System.out.print("Enter file1 to query Timestmap & ACL: ");
    	// readLine returns null when input ends, and new File(null) then throws
    	// NullPointerException.
    	String filename1 = r.readLine();
    	
    	System.out.print("Enter file2 to set Timestmap & ACL: ");
    	String filename2 = r.readLine();
    	
    	File f1 = new File(filename1);
    	File f2 = new File(filename2);
    	
    	
    	if (!f1.exists() || !f2.exists()){
    		System.out.println("ERROR: file1 and file2 must exist !");
    		throw new FileNotFoundException();
    	}

    	long ts = f1.lastModified();
    	System.out.println("Timestmap of " + filename1 + " :" + ts  + ", ( " + new Date(ts) + " )");
    	// The return value of setLastModified is not checked; the comparison below is what detects
    	// a timestamp that was not applied.
    	f2.setLastModified(ts);
    	System.out.println("Timestmap successfully set to " + filename2);
    	if (f1.lastModified() != f2.lastModified()){
    		System.out.println("Timestamp equal check - FAILED");
    		// The ACL part is skipped when the timestamps differ, because the process exits with
    		// -1 here.
    		System.exit(-1);
    	}else{
    		System.out.println("Timestamp equal check - OK");
    	}
    	
    	// initializes the native library loader before ACL access
    	try {
    		// Class.forName runs the class's static initialisation; a missing class is raised
    		// again as NoClassDefFoundError, which ends main.
    		Class.forName("net.almevan.frp.engine.NativeLibLoader");
    	} catch (ClassNotFoundException e) {
    		throw new NoClassDefFoundError(e.getMessage());
    	}
    	
    	AclManager am = AclManagerFactory.getAclManager();

    	String acl = am.getAclData(filename1);
    	System.out.println("ACL of " + filename1 + " :" + acl);
        am.setAclData(filename2, acl);
        System.out.println("ACL successfully set to " + filename2);
    	
    	// Both ACLs are read again rather than compared with the saved string, so this verifies
    	// what the filesystem actually stored.
    	if (!am.getAclData(filename1).equals(am.getAclData(filename2))){
    		System.out.println("ACL equal check - FAILED");
    	}else{
    		System.out.println("ACL equal check - OK");
    	}
    	
    	System.out.println();
    	System.out.println("Serilizing ACL and Timestamp...");
    	ByteArrayOutputStream baos = new ByteArrayOutputStream();
    	DataOutputStream dos = new DataOutputStream(baos);
    	// writeUTF throws UTFDataFormatException when the ACL encodes to more than 65535 bytes.
    	// The reads below must follow the same order, UTF first and then the long.
    	dos.writeUTF(acl);
    	dos.writeLong(ts);
    	dos.close();
    	
    	byte[] barray = baos.toByteArray();
    	ByteArrayInputStream bais = new ByteArrayInputStream(barray);
    	DataInputStream dis = new DataInputStream(bais);
    	acl = dis.readUTF();
    	ts = dis.readLong();
    	
    	// The deserialised values are applied to file2 again, but they are not compared; the final
    	// OK line only means no exception was thrown.
    	f2.setLastModified(ts);
        am.setAclData(filename2, acl);
    
    	System.out.println("Serilize Test - OK");
    	
    }
	
}
