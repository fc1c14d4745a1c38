// Stand-in for the host's API: told when a class loader is destroyed.
package org.zeroturnaround.javarebel;

public interface ClassLoaderDestructionListener {
  void onDestroy(ClassLoader cl);
}
