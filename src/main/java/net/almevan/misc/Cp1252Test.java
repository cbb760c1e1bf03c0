/*
 * For each byte value from 0 to 255, decodes that single byte with the shared windows-1252 decoder
 * and creates an empty file under a fixed directory. The file is named from the hex value and the
 * decoded text. The decoder and fileName are static state reused across calls, so each call resets
 * both first.
 */
package net.almevan.misc;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.util.Map;

/***
 * Creates one file per byte value, named after the character
 * the byte decodes to in windows-1252.
 ***/
public class Cp1252Test {

    static Map charsetMap = Charset.availableCharsets();
    static Charset charset = (Charset)charsetMap.get("windows-1252");
    static CharsetDecoder decoder = charset.newDecoder();
    static String fileName = null;
    
    public static void main(String [] args) {

	for (int i = 0; i < 256; i++) {
	
	    createFile(i);
	}
	
    }
    
    static void createFile(int i) {

	decoder.reset();
	ByteBuffer bb = ByteBuffer.wrap(new byte[]{(byte)i});
	CharBuffer cbuffer = null;
	fileName = "";
	try {
	    System.out.println("i = " + i + " 0x" + Integer.toHexString(i));
	    cbuffer = decoder.decode(bb);
		
	    // Example: i = 65 gives "file-0x41-A.txt". If decoding throws, the stack trace is printed
	    // and the name set before the try is still used.
	    fileName = ("file-0x" + Integer.toHexString(i) + "-" + cbuffer.toString() + ".txt");
	}catch (CharacterCodingException ce) {
	    ce.printStackTrace();
	}
		
	System.out.println(fileName);
	File f = new File("C:/tests3/cp1252", fileName);
	// Existing files are left alone; a failed creation prints the name and the stack trace, and
	// the loop continues.
	if(!f.exists()) {
	    try {
		f.createNewFile();
	    }catch(IOException ioe) {
		System.out.println(fileName + " : ");
		ioe.printStackTrace();
	    }
	}
	System.out.println("-------------");
    }
}
