/*
 * Instruments the Neo4j mapping context so that cached lookups appear empty while
 * MappingContextUtil reports a reload. One editor is applied to createPersistentEntity and, when
 * it exists, to doGetPersistentEntity(Class). During a reload, every containsKey or containsValue
 * call inside these methods yields false, and every getNodeDescription call yields null.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.MappingContextUtil;

/**
 * Makes the Neo4j mapping context ignore cached entries while reloading.
 *
 */
public class Neo4jMappingContextCBP extends CacheAwareJavassistClassBytecodeProcessor {
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    ExprEditor editor = new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("containsKey".equals(m.getMethodName()) || "containsValue".equals(m.getMethodName())) {
          // report cached entries as missing while reloading
          m.replace("$_ = !" + MappingContextUtil.class.getName() + ".isReloading() && $proceed($$);");
          
        } else if("getNodeDescription".equals(m.getMethodName())) {
          // discard the cached node description while reloading
          m.replace("$_ = $proceed($$);" + 
              "if (" + MappingContextUtil.class.getName() + ".isReloading()) {" + 
              "  $_ = null;" + 
              "}");
        }
      }
    };
    ctClass.getDeclaredMethod("createPersistentEntity").instrument(editor);
    // Newer versions answer addPersistentEntity from the node descriptions, through
    // doGetPersistentEntity(Class), before createPersistentEntity is reached.
    CtMethod doGetPersistentEntity = JavassistUtil.getDeclaredMethod(ctClass, "doGetPersistentEntity", new Class[] { Class.class });
    // A missing doGetPersistentEntity is not an error. createPersistentEntity is different: its
    // lookup above throws NotFoundException when the method is absent.
    if (doGetPersistentEntity != null) {
      doGetPersistentEntity.instrument(editor);
    }
  }
}
