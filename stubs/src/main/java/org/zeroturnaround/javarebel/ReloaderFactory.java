// Stand-in for the host's API.
package org.zeroturnaround.javarebel;

public class ReloaderFactory {
  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
