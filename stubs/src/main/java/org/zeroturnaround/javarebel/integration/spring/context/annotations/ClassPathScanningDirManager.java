// Stand-in for the host's Spring integration: records the packages that the component providers
// given this manager scanned; the stand-in does not watch them for new classes.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class ClassPathScanningDirManager {
  private final Set<String> scannedPackages = ConcurrentHashMap.newKeySet();

  public void addScannedPackage(String basePackage) {
    scannedPackages.add(basePackage);
  }

  public Set<String> getScannedPackages() {
    return scannedPackages;
  }
}
