// Stand-in for the host's Spring integration: the class name being scanned, per thread.
package org.springframework.core;

public class JrSingleClassScanUtil {
  private static final ThreadLocal<String> scanClassName = new ThreadLocal<>();

  public static void enterScanClassName(String className) {
    scanClassName.set(className);
  }

  public static void exitScanClassName() {
    scanClassName.remove();
  }

  public static String getScanClassName() {
    return scanClassName.get();
  }
}
