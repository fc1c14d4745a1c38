/*
 * Patches the Mongo mapping converter bean definition parser so that parsing registers it as a
 * component scanner and the classes found by its custom conversions scan are tracked. parse is
 * declared either on this class or, when the class declares none, on its superclass. The
 * JrBeanDefinitionParser interface and a reparse copy go on whichever class owns parse. parse is
 * rewritten to register the scanner and then call reparse, which runs the original body between
 * enterScanner and exitScanner. A ClassPathScanningDirManager field collects the classes that
 * getCustomConversions finds.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * Registers the mongo mapping converter parser as a component scanner and
 * monitors the classes found by its custom conversions scan.
 * 
 */
public class MappingMongoConverterParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (!SpringPluginDetector.hasSpringPlugin()) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");

    // older versions declare parse in the superclass
    boolean isOlderThan120 = isOlderThan120(ctClass);
    // The interface goes on the class that declares parse, which is the superclass when this class
    // declares none.
    if (isOlderThan120) {
      ctClass.getSuperclass().addInterface(cp.get(JrBeanDefinitionParser.class.getName()));
    }
    else {
      ctClass.addInterface(cp.get(JrBeanDefinitionParser.class.getName()));
    }
    cp.importPackage("java.util");
    // Each parser instance gets its own manager, created by this field's initializer.
    ctClass.addField(new CtField(
        cp.get(ClassPathScanningDirManager.class.getName()),
        "_monitoredClasses",
        ctClass),
        "new ClassPathScanningDirManager();");

    // Copy "parse" to "reparse" and make "parse" register the scanner first

    patchParseMethod(cp, ctClass, isOlderThan120);

  }

  private void patchParseMethod(ClassPool cp, CtClass ctClass, boolean isOlderThan120)
      throws CannotCompileException, NotFoundException {

    cp.importPackage("org.springframework.context.annotation");
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");

    CtMethod parseMethod;
    if (isOlderThan120) {
      parseMethod = ctClass.getSuperclass().getDeclaredMethod("parse");
    } else {
      parseMethod= ctClass.getDeclaredMethod("parse");
    }
    // The copy must be taken before setBody below; otherwise reparse would hold the new body and
    // call itself without end.
    CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", isOlderThan120?ctClass.getSuperclass():ctClass, null);
    if (isOlderThan120) {
      ctClass.getSuperclass().addMethod(reparseMethod);
    } else {
      ctClass.addMethod(reparseMethod);
    }

    // $0 is the parser, and $1 and $2 are the two parse arguments. Registration happens outside
    // the scanner scope, which only reparse opens.
    parseMethod.setBody(""
        + "{"
        + "  AnnotationBeanDefinitionManager.registerComponentScanner($0, $1, $2);"
        + "  return reparse($1, $2);"
        + "}");
    reparseMethod.insertBefore("AnnotationBeanDefinitionManager.enterScanner($2);");
    // The true flag makes exitScanner run even when reparse throws, so each enterScanner is
    // matched.
    reparseMethod.insertAfter("AnnotationBeanDefinitionManager.exitScanner();", true);

    // Only constructions of ClassPathScanningCandidateComponentProvider are changed. The cast
    // requires the object built there to be a JrClassPathScanningCandidateComponentProvider;
    // otherwise it fails at run time with ClassCastException.
    ctClass.getDeclaredMethod("getCustomConversions").instrument(new ExprEditor() {
      public void edit(NewExpr e) throws CannotCompileException {
        if ("org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider".equals(e.getClassName())) {
          e.replace("$_ = $proceed($$);" +
              "((JrClassPathScanningCandidateComponentProvider)$_).setMonitoredClasses(_monitoredClasses);"
          );
        }
      }
    });

  }

  /**
   * Older versions declare no parse method of their own.
   */
  private boolean isOlderThan120(CtClass ctClass) {
    // A class that declares a method named parse, with any signature, counts as newer.
    return !JavassistUtil.hasDeclaredMethod(ctClass, "parse");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringPlugin());
  }
}
