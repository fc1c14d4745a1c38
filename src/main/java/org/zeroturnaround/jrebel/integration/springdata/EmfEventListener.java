package org.zeroturnaround.jrebel.integration.springdata;

/**
 * Implemented by the patched entity manager factory beans; EmfReloader asks each of them to build
 * its EntityManagerFactory again.
 */
public interface EmfEventListener {
  void emfNeedsReload();
}
