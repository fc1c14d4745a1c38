// Stand-in for the host's API: looks up a class file without loading the class.
package org.zeroturnaround.javarebel;

public interface ClassResourceSource {
  /** The class file of the named class, or null when it is absent. */
  Object getClassResource(String className);
}
