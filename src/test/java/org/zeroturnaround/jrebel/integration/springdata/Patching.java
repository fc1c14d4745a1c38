package org.zeroturnaround.jrebel.integration.springdata;

import java.util.List;
import java.util.Map;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/** Applies the plug-in's processors to classes in a ClassPool, as the host does at load. */
final class Patching {
  /** The class from the pool, patched by the processor that preinit registered for its name. */
  static CtClass patch(ClassPool cp, String className) throws Exception {
    Map<?, ?> processors = (Map<?, ?>) Reload.field(IntegrationFactory.getInstance(), "processors");
    return patch(cp, className, (CacheAwareJavassistClassBytecodeProcessor) ((List<?>) processors.get(className)).get(0));
  }

  static CtClass patch(ClassPool cp, String className, CacheAwareJavassistClassBytecodeProcessor processor) throws Exception {
    CtClass ctClass = cp.get(className);
    processor.process(cp, Patching.class.getClassLoader(), ctClass);
    return ctClass;
  }

  /** Defines the patched class alone in a class loader of its own, over the test's class path. */
  static Class<?> load(CtClass ctClass) throws Exception {
    byte[] bytes = ctClass.toBytecode();
    return new ClassLoader(Patching.class.getClassLoader()) {
      protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
          Class<?> loaded = findLoadedClass(name);
          if (loaded == null && name.equals(ctClass.getName())) {
            loaded = defineClass(name, bytes, 0, bytes.length);
          }
          return loaded != null ? loaded : super.loadClass(name, resolve);
        }
      }
    }.loadClass(ctClass.getName());
  }
}
