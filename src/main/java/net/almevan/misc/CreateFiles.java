/*
 * Stress-creates files: main builds an instance from a directory path, optionally with a count and
 * a per-file size, then calls create. create makes the directory if needed and writes NUM files
 * named "test_<i>.txt", each holding FSZ bytes of 'z'. The shared buffer b is sized once in the
 * constructor and reused for every file.
 */
package net.almevan.misc;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Date;

public class CreateFiles {
    int NUM = 30000;
    int FSZ = 1;
    byte[] b;
    private String path;
    
    public static void main(String args[]) {
	try {
	    // Any other count than three arguments takes only args[0], so running with no arguments
	    // throws ArrayIndexOutOfBoundsException, which the catch prints.
	    if(args.length == 3) {
		new CreateFiles(args[0], args[1], args[2]).create();
	    }
	    else {
		new CreateFiles(args[0]).create();
	    }
	    System.out.println("Done");
	}catch(Exception e) {
	    e.printStackTrace();
	}
    }
    
    /***
     * Creates one file for each CP1252 byte value, named after its character.
     ***/
    private void cp1252() throws Exception {

	File root = new File(path);
	if(!root.exists()) {
	    root.mkdirs();
	    if(!root.exists()) {
		throw new Exception("Could not create directory: " + root.getAbsolutePath());
	    }
	}
	else if(!root.isDirectory()) {
	    throw new Exception(root.getAbsolutePath() + " is not a directory");
	}
	
	for(int i = 0; i < b.length; i++) {
	    // 'z' is 122, so i = 5 stores 127 and i = 6 wraps to -128 in the byte cast. The loop below
	    // writes each single byte to a file named by its CP1252 decoding.
	    b[i] = (byte)('z' + i);
	}
	
	System.out.println("Root: " + root.getAbsolutePath());
	System.out.println("Start loop: " + (new Date()));

	for(int i = 0; i < 256; i++) {
	    System.out.println("Generating " + i);
	    try {
		byte[] bytes = {(byte)i};
		String s = new String(bytes, "CP1252");
		File f = new File(root, s);
		FileOutputStream fos = new FileOutputStream(f);
		fos.write(bytes);
		fos.close();
		System.out.println("Generated " + i);
	    }catch(Exception e) {
		System.err.println(e.getMessage());
	    }
	}
	
    }
    
    /**
     * Runs the garbage collector around listing the directory and prints free memory before and
     * after, and "after minus before".
     */
    private void check() {
	Runtime rt = Runtime.getRuntime();
	rt.gc();
	long bef = rt.freeMemory();
	System.out.println("Before " + bef);
	File root = new File(path);
	File[] files = root.listFiles();
	System.out.println("Num files " + files.length);
	rt.gc();
	long aft = rt.freeMemory();
	System.out.println("After " + aft);
	System.out.println("Used " + (aft - bef));
    }

    public CreateFiles(String path) {
	this.path = path;
	b = new byte[FSZ];
    }

    /**
     * A count or size that fails to parse silently keeps the default of 30000 files or 1 byte.
     */
    public CreateFiles(String path, String num, String size) {
	this.path = path;
	try {
	    NUM = Integer.parseInt(num);
	}catch(Exception ex) {
	}
	
	try {
	    FSZ = Integer.parseInt(size);
	}catch(Exception ex) {
	}
	b = new byte[FSZ];
    }
    
    private void create() throws Exception {
	File root = new File(path);
	if(!root.exists()) {
	    root.mkdirs();
	    if(!root.exists()) {
		throw new Exception("Could not create directory: " + root.getAbsolutePath());
	    }
	}
	else if(!root.isDirectory()) {
	    throw new Exception(root.getAbsolutePath() + " is not a directory");
	}
	
	for(int i = 0; i < b.length; i++) {
	    b[i] = (byte)'z';
	}
	
	System.out.println("Root: " + root.getAbsolutePath());

	System.out.println("Start loop: " + (new Date()));

	for(int i = 0; i < NUM; i++) {
		createFile(root, i);
	}
	
	System.out.println("End loop: " + (new Date()));
    }
    
    private void createFile(File root, int i) throws Exception {
	FileOutputStream fos = new FileOutputStream(new File(root, "test_" + i + ".txt"));
	try {
	    fos.write(b);
	}finally {
	    fos.close();
	}
    }

}
