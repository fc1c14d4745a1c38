package org.zeroturnaround.javarebel.spring.data;

/**
 * Implemented by the patched Spring Data REST handler mappings.
 */
public interface JrBasePathAwareHandlerMapping {
  void jrRefreshBasePath();
}
