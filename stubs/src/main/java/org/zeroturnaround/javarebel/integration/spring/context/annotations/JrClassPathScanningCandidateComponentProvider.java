// Stand-in for the host's Spring integration: the agent makes Spring's
// ClassPathScanningCandidateComponentProvider implement it.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

public interface JrClassPathScanningCandidateComponentProvider {
  void setMonitoredClasses(ClassPathScanningDirManager monitoredClasses);
}
