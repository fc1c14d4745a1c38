// Stand-in for the host's API: the base of the plug-in's bytecode processors. The stand-in keeps
// no cache of patched classes; a CachingPolicy only names what a cache would be keyed on.
package org.zeroturnaround.javarebel.integration.support;

import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javassist.ClassPool;
import javassist.CtClass;

public abstract class CacheAwareJavassistClassBytecodeProcessor {
  private Set<String> patched;

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags();
  }

  /** From now on a class of a given class loader is patched at most once. */
  public CacheAwareJavassistClassBytecodeProcessor withDuplicatePatchingProtection() {
    patched = ConcurrentHashMap.newKeySet();
    return this;
  }

  /** Called by the host; false when duplicate patching protection skipped the class. */
  public boolean patch(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (patched != null && !patched.add(System.identityHashCode(cl) + ":" + ctClass.getName())) {
      return false;
    }
    process(cp, cl, ctClass);
    return true;
  }

  public static class CachingPolicy {
    private final String key;

    private CachingPolicy(String key) {
      this.key = key;
    }

    public static CachingPolicy keyOnFlags(boolean... flags) {
      return new CachingPolicy(Arrays.toString(flags));
    }

    public static CachingPolicy keyOnClasses(ClassPool cp, String[] classNames) {
      boolean[] present = new boolean[classNames.length];
      for (int i = 0; i < classNames.length; i++) {
        present[i] = cp.getOrNull(classNames[i]) != null;
      }
      return keyOnFlags(present);
    }

    public String toString() {
      return key;
    }
  }
}
