/*
 * Rewrites a class with a static cache or CACHE field, adding a static ClassTypeInformationCleaner
 * built from that class and a static removeClass(Class) that removes one entry from the field. Its
 * key is a ResolvableType if COLLECTION is absent or the static initializer calls forClass or
 * from, otherwise the Class itself.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.ClassTypeInformationCleaner;

public class ClassTypeInformationCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The lowercase name wins; CACHE is only looked up when cache is absent.
    CtField cache = JavassistUtil.getDeclaredField(ctClass, "cache");
    if (cache == null) {
      cache = JavassistUtil.getDeclaredField(ctClass, "CACHE");
    }

    if (cache != null) {
      // The import lets the source string below use the cleaner's simple name.
      cp.importPackage(ClassTypeInformationCleaner.class.getName());
      ctClass.addField(CtField.make("private static final ClassTypeInformationCleaner cel = new ClassTypeInformationCleaner(" + ctClass.getName() + ".class);", ctClass));

      // A one-element array lets the anonymous editor set the flag, since captured locals must be
      // effectively final.
      final boolean springBoot3Plus[] = new boolean[]{false};

      CtField collection = JavassistUtil.getDeclaredField(ctClass, "COLLECTION");
      if (collection == null) {
        // we're probably in Spring Boot 3.0+ land
        springBoot3Plus[0] = true;
      } else {
        CtConstructor classInitializer = ctClass.getClassInitializer();
        // The editor only inspects calls and replaces none, so the initializer's bytecode stays as
        // it was.
        classInitializer.instrument(new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("forClass".equals(m.getMethodName()) || "from".equals(m.getMethodName())) {
              // we're in Spring Boot 3.0+ land
              springBoot3Plus[0] = true;
            }
          }
        });

      }

      if (springBoot3Plus[0]) {
        ctClass.addMethod(CtNewMethod.make("public static boolean removeClass(Class klass) { " +
                " return " + cache.getName() + ".remove(org.springframework.core.ResolvableType.forClass(klass));" +
                "}", ctClass));
      } else {
        // A non-null value returned by remove counts as a removed entry.
        ctClass.addMethod(CtNewMethod.make("public static boolean removeClass(Class klass) { " +
                " return " + cache.getName() + ".remove(klass) != null;" +
                "}", ctClass));
      }
    }
  }
}
