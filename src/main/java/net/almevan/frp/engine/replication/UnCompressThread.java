/*
 * Runs in the background and replaces a zlib-compressed file with its uncompressed content, under
 * the same name. run inflates the file into a temporary file beside it, then sets that file's
 * modification time and ACL and, if xattr is set, copies the macOS resource fork and Finder info
 * onto it. Finally it deletes the source and renames the temporary file to the source name.
 * Exceptions are logged instead of thrown, because Thread.run cannot throw checked exceptions.
 */
package net.almevan.frp.engine.replication;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

import net.almevan.frp.engine.replication.io.Streams;
import net.almevan.frp.engine.utils.Utils;
import net.almevan.log.Log;
import net.almevan.posix.OSXJNIWrapper;
import net.almevan.util.io.OSXResourceInputStream;
import net.almevan.util.io.OSXResourceOutputStream;

class UnCompressThread extends Thread {
	static Log log = Log.getLogFor(UnCompressThread.class);

	private String src = null;

    private String aclData = null;
    private long mod;

    private boolean xattr;
		
	public UnCompressThread(String src, long mod, String aclData, boolean xattr) {
        this.src = src;
        this.aclData = aclData;
        this.mod = mod;
        this.xattr = xattr;
	}
	
	public void run() {

		log.debug("Starting Uncompress Thread");

		File srcFile = new File(src);
		File p = srcFile.getParentFile();
        // Example: for "data.bin" the output is TEMP_FILE_CODE + "data.bin.uncompressed" in the
        // same directory, so the final rename stays within one directory.
        File destFile = new File(p, FileUtils.TEMP_FILE_CODE+srcFile.getName()+ ".uncompressed");
		try {
			Inflater inflater = new Inflater(false);
			InflaterInputStream inputStream = null;
			BufferedOutputStream outputStream = null;
			boolean done = false;
			try {
				inputStream = new InflaterInputStream(new BufferedInputStream(new FileInputStream(src)), inflater);

				outputStream = new BufferedOutputStream(new FileOutputStream(destFile));

				Streams.io(inputStream, outputStream);
			
				inputStream.close();
				outputStream.close();
				// done is set only after both closes succeed, so any earlier failure makes the
				// finally block close both streams and delete the partial output.
				done = true;
			} finally {
				if (!done) {
					Utils.closeInStream(inputStream);
					Utils.closeOutStream(outputStream);
					destFile.delete();
				}
				// end() frees the Inflater's native memory and runs on success and on failure
				// alike.
				inflater.end();
			}

            // The time is set after the streams are closed, so no later flush of buffered data can
            // change it.
            destFile.setLastModified(mod);

			FileUtils.setAcl(destFile.getAbsolutePath(), aclData);
			
			if(xattr){
				copyXAttr(srcFile.getCanonicalPath(), destFile.getCanonicalPath());
			}
			
			// Deleting the source first frees its name for the rename.
			srcFile.delete();
            destFile.renameTo(srcFile);

			log.debug("File: "+src+" was successfully uncompressed");
		} catch (Exception e) {
			log.error(e.getMessage());
		}
		log.debug("Finish Uncompress Thread");
	}

	// copies the resource fork and the Finder info extended attributes
	private void copyXAttr(String srcFile, String destFile) throws IOException {

        int available;
		OSXResourceInputStream resourceInputStream = null;
		OSXResourceOutputStream resourceOutputStream = null;

		// If opening either stream or calling available() throws, whether an Error or an
		// Exception, available becomes -1 and the resource fork is skipped.
		try {
			resourceInputStream = new OSXResourceInputStream(srcFile,
					OSXJNIWrapper.XATTR_RESOURCEFORK_NAME);

			resourceOutputStream = new OSXResourceOutputStream(destFile,
					OSXJNIWrapper.XATTR_RESOURCEFORK_NAME);
			available = resourceInputStream.available();
		} catch (Error err) {
			log.info(err.getMessage() + " : " + srcFile);
			available = -1;
        } catch (Exception e) {
			log.info(e.getMessage() + " : " + srcFile);
			available = -1;
		}

		if (available != -1) {
            int counter = 0;
			byte[] buf = new byte[128000];

			// The copy stops once the bytes reported as available are written or read returns
			// nothing; example: 300000 bytes go in chunks of 128000, 128000 and 44000.
			while (available > 0 && (counter = resourceInputStream.read(buf)) > 0) {
				resourceOutputStream.write(buf, counter);
				available -= counter;
			}

			buf = null;
		}

        OSXResourceInputStream finderInfoInputStream = null;
		OSXResourceOutputStream finderInfoOutputStream = null;

		// The Finder info pass is independent, so a failure in the resource fork pass does not
		// prevent it.
		try {
			finderInfoInputStream = new OSXResourceInputStream(srcFile,
					OSXJNIWrapper.XATTR_FINDERINFO_NAME);

			finderInfoOutputStream = new OSXResourceOutputStream(destFile,
					OSXJNIWrapper.XATTR_FINDERINFO_NAME);
			available = finderInfoInputStream.available();
		} catch (Error err) {
			log.info(err.getMessage() + " : " + srcFile);
			available = -1;
		} catch (Exception e) {
			log.info(e.getMessage() + " : " + srcFile);
			available = -1;
		}

		if (available != -1) {
            int counter = 0;
			byte[] buf = new byte[128000];
			while (available > 0 && (counter = finderInfoInputStream.read(buf)) > 0) {
				finderInfoOutputStream.write(buf, counter);
				available -= counter;
			}
		}

	}


}
