/*
 * Hooks Spring Data's XML repository configuration parser into class-path scanning reload, but
 * only when the Spring plugin is detected. parse becomes a wrapper that registers the parser,
 * element and context with AnnotationBeanDefinitionManager and then calls reparse. reparse is a
 * copy of the original body, run between enterScanner and exitScanner. Repository component
 * providers created during interface lookup receive the instance's _monitoredClasses manager.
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
import org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

public class AbstractRepositoryConfigDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // With no Spring plugin the class is left unchanged. getCachingPolicy keys on the same flag,
    // so patched and unpatched bytes are cached separately.
    if (!SpringPluginDetector.hasSpringPlugin()) {
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
    ctClass.addInterface(cp.get(JrBeanDefinitionParser.class.getName()));

    cp.importPackage("java.util");
    // The field initialiser gives each parser instance its own manager.
    ctClass.addField(new CtField(cp.get(ClassPathScanningDirManager.class.getName()), "_monitoredClasses", ctClass),
                     "new ClassPathScanningDirManager();");

    cp.importPackage("org.springframework.context.annotation");

    CtMethod getInterfacesMethod = ctClass.getDeclaredMethod("getRepositoryInterfacesForAutoConfig");
    CtMethod parseMethod = ctClass.getDeclaredMethod("parse");

    patchGetRepositoryInterfacesForAutoConfigMethod(cp, ctClass, getInterfacesMethod);
    patchParseMethod(cp, ctClass, parseMethod);
  }

  private void patchParseMethod(ClassPool cp, CtClass ctClass, CtMethod parseMethod) throws CannotCompileException {
    // The copy must be taken before setBody. Copied afterwards, reparse would get the wrapper
    // body, which calls reparse itself.
    CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", ctClass, null);
    ctClass.addMethod(reparseMethod);

    // $0 is this, and $1 and $2 are parse's two arguments, so the wrapper hands the unchanged
    // arguments to the copied original.
    parseMethod.setBody("{" +
                        "  " + AnnotationBeanDefinitionManager.class.getName() + ".registerComponentScanner($0, $1, $2); " +
                        "  return reparse($1, $2);" +
                        "}");

    reparseMethod.insertBefore(AnnotationBeanDefinitionManager.class.getName() + ".enterScanner($2);");
    // The true flag makes exitScanner run as a finally block, so the scanner is still exited when
    // the original parse throws.
    reparseMethod.insertAfter(AnnotationBeanDefinitionManager.class.getName() + ".exitScanner();", true);
  }

  private void patchGetRepositoryInterfacesForAutoConfigMethod(ClassPool cp, CtClass ctClass, CtMethod m) throws NotFoundException, CannotCompileException {
    m.instrument(new ExprEditor() {
      @Override
      public void edit(NewExpr c) throws CannotCompileException {
        // Only constructions of the nested RepositoryComponentProvider are edited; other new
        // expressions are left as they are.
        if ("org.springframework.data.repository.config.AbstractRepositoryConfigDefinitionParser$RepositoryComponentProvider".equals(c.getClassName())) {

          // The instanceof check leaves providers that do not implement
          // JrClassPathScanningCandidateComponentProvider without monitored classes.
          c.replace("{" +
                    "  $_ = $proceed($$);" +
                    "  if ($_ instanceof " + JrClassPathScanningCandidateComponentProvider.class.getName() + ") {" +
                    "    (("+ JrClassPathScanningCandidateComponentProvider.class.getName() + ")$_).setMonitoredClasses(_monitoredClasses);" +
                    "  }" +
                    "}");
        }
      }
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringPlugin());
  }
}
