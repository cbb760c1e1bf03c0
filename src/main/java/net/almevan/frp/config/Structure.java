/*
 * Creates the etc and logs subdirectories under a base directory, the current directory when null,
 * leaving existing ones untouched.
 */
package net.almevan.frp.config;

import java.io.File;

public class Structure {
  public static void build(String sDir) {
    if (sDir == null) {
      sDir = ".";
    }

    File structDir = new File(sDir, "etc");
    if (!structDir.exists()) {
      structDir.mkdirs();
    }
    structDir = new File(sDir, "logs");
    if (!structDir.exists()) {
      structDir.mkdirs();
    }
  }
}
