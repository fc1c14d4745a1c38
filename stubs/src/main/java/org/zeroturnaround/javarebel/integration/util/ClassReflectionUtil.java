// Stand-in for the host's API.
package org.zeroturnaround.javarebel.integration.util;

import java.util.LinkedHashSet;
import java.util.Set;

public class ClassReflectionUtil {
  /** The class, its superclasses and all the interfaces they implement. */
  public static Set<Class<?>> getClassHierarchy(Class<?> klass) {
    Set<Class<?>> hierarchy = new LinkedHashSet<>();
    add(klass, hierarchy);
    return hierarchy;
  }

  private static void add(Class<?> klass, Set<Class<?>> hierarchy) {
    if (klass != null && hierarchy.add(klass)) {
      add(klass.getSuperclass(), hierarchy);
      for (Class<?> i : klass.getInterfaces()) {
        add(i, hierarchy);
      }
    }
  }
}
