/*
 * Makes an accessor factory drop a reloaded class from its accessorFactoryProviderCache. It adds
 * the ClassEventListener interface and a logger. Every declared constructor registers the new
 * instance, wrapped by WeakUtil.weakCEL, as a class reload listener. The added priority and
 * onClassEvent methods then let reload events reach the cache.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

/**
 * Removes a reloaded class from the accessor factory provider cache.
 */
public class DelegatingFieldAccessorFactoryCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");
    cp.importPackage("org.springframework.data.util");

    ctClass.addField(CtField.make("private static final Logger jrLogger = LoggerFactory.getInstance().productPrefix(\"SpringData\");", ctClass));

    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // insertAfter code runs only when the constructor completes normally, so each fully built
      // instance registers itself once.
      cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
    }

    ctClass.addMethod(CtNewMethod.make("public int priority() {" +
      "  return PRIORITY_DEFAULT+200;" +
      "}",
      ctClass));
    // The cache key is the TypeInformation built from the reloaded class, and every event type is
    // handled the same way. remove changes nothing when no entry exists, and the trace line is
    // written only when an entry was actually removed and tracing is on.
    ctClass.addMethod(CtNewMethod.make(
      "public void onClassEvent(int eventType, Class klass) {" +
        "  TypeInformation typeInfo = ClassTypeInformation.from(klass);" +
        "  Object removed = accessorFactoryProviderCache.remove(typeInfo);" +
        "  if(removed != null && jrLogger.isTraceEnabled())" +
        "    jrLogger.trace(\"Neo4j entity \" + klass.getSimpleName() + \" removed from accessorFactoryProviderCache\");" +
        "}",
      ctClass));
  }
}
