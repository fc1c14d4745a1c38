// Stand-in for the host's API: keeps the registered bytecode processors and class loader
// destruction listeners.
package org.zeroturnaround.javarebel;

import java.io.ByteArrayInputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class Integration {
  private static final Logger log = LoggerFactory.getLogger("Host");

  private final Map<String, List<CacheAwareJavassistClassBytecodeProcessor>> processors = new ConcurrentHashMap<>();
  private final Map<ClassLoader, List<ClassLoaderDestructionListener>> destructionListeners =
      Collections.synchronizedMap(new WeakHashMap<>());

  /** The stand-in applies a processor to the named class in any class loader. */
  public void addIntegrationProcessor(ClassLoader cl, String className, CacheAwareJavassistClassBytecodeProcessor processor) {
    addIntegrationProcessor(className, processor);
  }

  public void addIntegrationProcessor(ClassLoader cl, String[] classNames, CacheAwareJavassistClassBytecodeProcessor processor) {
    for (String className : classNames) {
      addIntegrationProcessor(className, processor);
    }
  }

  public void addIntegrationProcessor(String className, CacheAwareJavassistClassBytecodeProcessor processor) {
    processors.computeIfAbsent(className, k -> new CopyOnWriteArrayList<>()).add(processor);
  }

  public void addClassLoaderDestructionListener(ClassLoader cl, ClassLoaderDestructionListener listener) {
    destructionListeners.computeIfAbsent(cl, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  /** The host announces that a class loader is destroyed: its listeners are called once. */
  public void destroyClassLoader(ClassLoader cl) {
    List<ClassLoaderDestructionListener> listeners = destructionListeners.remove(cl);
    if (listeners != null) {
      for (ClassLoaderDestructionListener listener : listeners) {
        listener.onDestroy(cl);
      }
    }
  }

  /**
   * Runs the processors registered for the class over its bytes, in a ClassPool that sees the
   * loading class loader. Returns null when no processor applies or patching failed.
   */
  byte[] process(ClassLoader loader, String className, byte[] bytes) {
    List<CacheAwareJavassistClassBytecodeProcessor> list = processors.get(className);
    if (list == null) {
      return null;
    }
    try {
      ClassPool cp = new ClassPool(true);
      if (loader != null) {
        cp.insertClassPath(new LoaderClassPath(loader));
      }
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      boolean patched = false;
      for (CacheAwareJavassistClassBytecodeProcessor processor : list) {
        patched |= processor.patch(cp, loader, ctClass);
      }
      if (patched) {
        log.info("Patched {}", className);
      }
      return patched ? ctClass.toBytecode() : null;
    } catch (Throwable t) {
      log.error("Failed to patch " + className + ", it loads unpatched", t);
      return null;
    }
  }
}
