package org.zeroturnaround.jrebel.integration.springdata;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Utility wrapper for creating the map of base path prefixes.
 * </p>
 * This class <b>is referenced in bytecode</b>. Do not move or modify!
 */
public class BasePathPrefixes {

  /**
   * Shared predicate that accepts every handler type, so the base path prefix applies to all
   * handlers.
   */
  private static final Predicate<Class<?>> ANY_HANDLER = new Predicate<Class<?>>() {
    @Override
    public boolean test(Class<?> handlerType) {
      return true;
    }
  };

  /**
   * private constructor for utility class
   */
  private BasePathPrefixes() {
  }

  /**
   * Create the a map of hander predicates for the given path prefix.
   *
   * @param basePath the prefix path (may be {@code null}
   * @return a single item Map which argument as key and the predicate that matches any input, or an empty map in case of an absent/null input
   */
  @SuppressWarnings("unused")
  // referenced from ByteCode
  public static Map<String, Predicate<Class<?>>> forBasePath(String basePath) {
    // A null, empty or whitespace-only path gives an immutable empty map, so no prefix is set; for
    // example "  " gives {}.
    if (basePath == null || basePath.trim().isEmpty()) {
      return Collections.emptyMap();
    }

    // The key is the path as given, not trimmed: " /api" stays " /api".
    final Map<String, Predicate<Class<?>>> prefixes = new HashMap<String, Predicate<Class<?>>>();
    prefixes.put(basePath, ANY_HANDLER);
    return prefixes;
  }
}
