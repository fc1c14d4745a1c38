/*
 * Makes the patched entity manager factory bean rebuildable. Each instance registers itself with
 * EmfReloader once it is constructed, and the added emfNeedsReload callback runs the bean's own
 * afterPropertiesSet again.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class AbstractEntityManagerFactoryBeanCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl,
                        CtClass ctClass) throws Exception {

        cp.importPackage("org.zeroturnaround.jrebel.integration.springdata");
        ctClass.addInterface(cp.get("org.zeroturnaround.jrebel.integration.springdata.EmfEventListener"));

        CtConstructor[] c = ctClass.getDeclaredConstructors();
        for (int i=0; i<c.length; i++) {
            // insertAfter runs after the constructor body, so the bean is fully initialised before
            // EmfReloader can reach it.
            c[i].insertAfter("EmfReloader.addEventListener(this);");
        }
        // Implements the EmfEventListener callback added above by running the bean's own
        // initialisation again.
        ctClass.addMethod(CtNewMethod.make("public void emfNeedsReload() {" +
        		"  afterPropertiesSet();" +
                "}", ctClass));

    }
}
