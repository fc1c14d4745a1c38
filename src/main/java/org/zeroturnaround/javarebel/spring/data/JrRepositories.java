package org.zeroturnaround.javarebel.spring.data;

/**
 * Implemented by the patched Repositories: tells whether a repository class changed, and loads
 * the repositories again.
 */
public interface JrRepositories {
  boolean hasChanged();

  void reload();
}
