/*
 * Clears the CRUD method metadata cache of Spring Data's interceptor whenever a class assignable
 * to JpaRepository is reloaded. Each instance registers a weak class-reload listener wrapper from
 * its super-calling constructors, and the added onClassEvent does the clearing.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class CrudMethodMetadataPopulatingMethodInterceptorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl,
                        CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");

        ctClass.addField(CtField.make("private static final Logger jrLogger =" +
                        " LoggerFactory.getLogger(\"SpringData\");"
                , ctClass));

        CtConstructor[] cs = ctClass.getDeclaredConstructors();
        for (int i = 0; i < cs.length; i++) {
            if (cs[i].callsSuper()) {
                // The listener is registered after the constructor body and is weakly wrapped.
                // Only super-calling constructors get this hook, so delegating constructors add no
                // second listener.
                cs[i].insertAfter("ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));");
            }
        }

        // This offset is lower than the mapping-context listener's, which uses PRIORITY_DEFAULT +
        // 1000.
        ctClass.addMethod(CtNewMethod.make("public int priority() {" +
                        "  return PRIORITY_DEFAULT + 200;" +
                        "}", ctClass));

        // The whole metadataCache is cleared, not just the entries for the reloaded class. Reloads
        // of other classes leave the cache untouched.
        ctClass.addMethod(CtNewMethod.make("public void onClassEvent(int eventType, Class klass) {" +
                "  if (org.springframework.data.jpa.repository.JpaRepository.class.isAssignableFrom(klass)) {" +
                "    metadataCache.clear();" +
                "    jrLogger.trace(\"cleared CrudMethodMetadataPopulatingMethodInterceptor.metadataCache due to reloading {}\", klass.getSimpleName());" +
                "  }" +
                "}", ctClass));
    }
}
