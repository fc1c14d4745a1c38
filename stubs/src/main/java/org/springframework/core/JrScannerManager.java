// Stand-in for the host's Spring integration: whether this thread runs the host's rescan.
package org.springframework.core;

public class JrScannerManager {
  private static final ThreadLocal<Boolean> scanning = new ThreadLocal<>();

  public static boolean isScanning() {
    return scanning.get() != null;
  }

  public static void setScanning(boolean value) {
    scanning.set(value ? Boolean.TRUE : null);
  }
}
