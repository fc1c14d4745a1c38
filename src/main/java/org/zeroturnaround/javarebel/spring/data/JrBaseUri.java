package org.zeroturnaround.javarebel.spring.data;

import java.net.URI;

/**
 * Implemented by the patched Spring Data REST BaseUri.
 */
public interface JrBaseUri {
  void jrSetBaseUri(URI uri);
}
