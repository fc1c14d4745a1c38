package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;

import org.zeroturnaround.javarebel.ReloaderFactory;

/** Reloads classes as the host does after a recompile, and reads the fields the patches add. */
final class Reload {
  private static long stamp = System.currentTimeMillis() + 10000;

  static void touch(Class<?> klass) throws Exception {
    touchFile(klass);
    assertTrue(ReloaderFactory.getInstance().checkAndReload(klass));
  }

  /** Makes the class file newer, as a recompile does. */
  static void touchFile(Class<?> klass) throws Exception {
    String file = klass.getName().substring(klass.getName().lastIndexOf('.') + 1) + ".class";
    assertTrue(new File(klass.getResource(file).toURI()).setLastModified(stamp += 1000));
  }

  static Object field(Object o, String name) throws Exception {
    for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass()) {
      for (Field f : c.getDeclaredFields()) {
        if (f.getName().equals(name)) {
          f.setAccessible(true);
          return f.get(o);
        }
      }
    }
    throw new NoSuchFieldException(name);
  }

  /** The repository behind a reloading proxy. */
  static Object target(Object repositoryProxy) throws Exception {
    return field(Proxy.getInvocationHandler(repositoryProxy), "target");
  }
}
