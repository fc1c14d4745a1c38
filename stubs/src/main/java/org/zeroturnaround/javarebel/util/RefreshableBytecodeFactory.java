// Stand-in for the host's API: gives new bytecode for a class defined through
// RefreshableBytecodeResource.
package org.zeroturnaround.javarebel.util;

public interface RefreshableBytecodeFactory {
  Class<?>[] jrFindDependentClasses();

  /** The new bytecode of the named class, or null when it has none. */
  byte[] jrGetNewBytes(String className) throws Exception;
}
