// Stand-in for the host's API: logs the version from the manifest of a library's jar.
package org.zeroturnaround.javarebel.util;

import org.zeroturnaround.javarebel.LoggerFactory;

public class VersionStats {
  public static void reportAnyManifestVersion(String library, Class<?> klass) {
    Package p = klass.getPackage();
    LoggerFactory.getLogger("Host").debug("{} version {}", library, p == null ? null : p.getImplementationVersion());
  }
}
