/*
 * Requests a Blowfish cipher and prints "Done" if the runtime supplies one, else the stack trace.
 */
package net.almevan.misc;

import javax.crypto.Cipher;

public class EncryptionTest {
	
	public static void main(String args[]) {
		try {
			Cipher.getInstance("Blowfish");
			System.out.println("Done");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}

}
