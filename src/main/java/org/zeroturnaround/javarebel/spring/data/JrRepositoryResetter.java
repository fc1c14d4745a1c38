package org.zeroturnaround.javarebel.spring.data;

import java.util.Collection;

/**
 * Implemented by the patched REST repository exporter and resource mappings, which
 * RepositoryExporterResetter resets after their repositories changed.
 */
public interface JrRepositoryResetter {
  void reset();

  boolean repositoriesChanged();

  /** The repository interfaces whose class hierarchies are checked for changes. */
  Collection<Class<?>> getClassesToCheck();
}
