/*
 * Packs the regular files directly inside one directory into a zip archive, then extracts that
 * archive into another directory, printing the current time before, between and after the two
 * steps. zipFiles must run before unzipFiles because the second reads the archive the first
 * writes; an exception in either step is printed and skips the rest of the try block. Both methods
 * copy data one byte at a time through buffered streams.
 */
package net.almevan.misc;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Date;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipTest {

  public static void main(String[] args) {
    
    System.out.println(new Date());
    
    try {
      zipFiles("C:/tests2/path1", "c:/tests2/path1.zip");
      System.out.println(new Date());
      unzipFiles("c:/tests2/path1.zip", "C:/tests2/path3");
    } catch (Exception e) {
      e.printStackTrace();
    }

    System.out.println(new Date());
    
  }

  
  
  private static void unzipFiles(String zip, String dir) throws Exception {
    
    File fdir = new File(dir);
    
    if (!fdir.isDirectory()) {
      fdir.mkdirs();
    }
    
    // The canonical form resolves ".." segments, and the trailing separator makes the prefix test
    // match whole directory names, so a base of C:\tests2\path3\ does not accept a sibling such as
    // C:\tests2\path30\a.txt.
    String basePath = fdir.getCanonicalPath();
    if (!basePath.endsWith(File.separator)) {
      basePath += File.separator;
    }
    
    ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zip)));
    try {
      // runs until getNextEntry() returns null
      while (true) {
        ZipEntry ze = zis.getNextEntry();
        if (ze == null) {
          break;
        }
        String name = ze.getName();
        File target = new File(dir, name);
        // Checked before the output file is opened, so an entry named ../x.txt, which resolves to
        // C:\tests2\x.txt, is rejected without anything being written outside dir.
        if (!target.getCanonicalPath().startsWith(basePath)) {
          throw new IOException("Entry is outside the target directory: " + name);
        }
        OutputStream os = new BufferedOutputStream(new FileOutputStream(target));
        while (true) {
          int c = zis.read();
          if (c == -1) {
            break;
          }
          os.write(c);
        }
        os.close();
        zis.closeEntry();
      }
    } catch (Exception e) {
      throw e;
    } finally {
      zis.close();
    }
    
  }
  
  
  
  private static void zipFiles(String dir, String dest) throws Exception {
    
    File fdir = new File(dir);
    
    if (!fdir.isDirectory()) {
      throw new Exception(dir + " is not a directory");
    }

    File fdest = new File(dest);
    
    if (fdest.exists()) {
      fdest.delete();
    }
    
    ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(fdest)));
    // Level 1 is the fastest and least compressing deflate level on the 0 to 9 scale.
    zos.setLevel(1);
    
    int n = 0;
    File[] files = fdir.listFiles();
    if (files != null) {
      for (int i=0; i < files.length; i++) {
        // Subdirectories are skipped, not descended into, so every entry name is a bare file name
        // with no path.
        if (files[i].isDirectory()) {
          continue;
        }
        ZipEntry ze = new ZipEntry(files[i].getName());

        zos.putNextEntry(ze);
        
        InputStream is = new BufferedInputStream(new FileInputStream(files[i]));
        
        while (true) {
          int c = is.read();
          if (c == -1) {
            break;
          }
          zos.write(c);
        }
        
        is.close();
        zos.closeEntry();
      }
    }
    
    zos.close();
    

    
  }
  
}
