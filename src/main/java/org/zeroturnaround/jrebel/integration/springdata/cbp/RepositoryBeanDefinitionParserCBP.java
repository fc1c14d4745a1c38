/*
 * Makes the XML repository parser re-runnable for rescans. It adds the JrBeanDefinitionParser
 * interface and two per-instance fields: a ClassPathScanningDirManager, and a WeakHashMap from
 * each parsed element to the XmlRepositoryConfigurationSource built for it. The original parse
 * body, with its source construction routed through that map, is copied into a new reparse method.
 * parse is then replaced by a call that registers the parser with AnnotationBeanDefinitionManager
 * and delegates to reparse, which runs between enterScanner and exitScanner. Nothing is patched
 * unless the Spring plugin is detected, and the caching policy keys on that flag.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.NewExpr;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

public class RepositoryBeanDefinitionParserCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!SpringPluginDetector.hasSpringPlugin()) return;
    
    cp.importPackage("org.zeroturnaround.javarebel.integration.spring.context.annotations");
    // The interface is resolved with Class.forName, so a missing Spring integration class throws
    // here and nothing below is applied.
    ctClass.addInterface(cp.get(Class.forName("org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser").getName()));
    cp.importPackage("java.util");
    // The field initializer gives every parser instance its own manager, which is later handed to
    // the configuration sources this parser builds.
    ctClass.addField(new CtField(cp.get(ClassPathScanningDirManager.class.getName()), "_monitoredClasses", ctClass),
                     "new ClassPathScanningDirManager();");
    // The source made for each element, which reparse uses again: Spring Data JPA keeps state per
    // source in registerBeansForRoot, and a rescan skips that.
    ctClass.addField(CtField.make("private final Map _sources = new WeakHashMap();", ctClass));

    // work with parse
    CtMethod parseMethod = ctClass.getDeclaredMethod("parse");
    // The parse method is looked up by name only; if it is absent, NotFoundException propagates
    // out of process.
    patchParseMethod(cp, ctClass, parseMethod);
  }

  private void patchParseMethod(ClassPool cp, CtClass ctClass, CtMethod parseMethod) throws CannotCompileException {
    // This edit must happen before the copy below, so that reparse inherits the cached-source
    // lookup; parse's own body is replaced afterwards anyway.
    parseMethod.instrument(new ExprEditor() {

      @Override
      public void edit(NewExpr c) throws CannotCompileException {
        if ("org.springframework.data.repository.config.XmlRepositoryConfigurationSource".equals(c.getClassName())) {
          // $1 is the parsed element and serves as the map key, so a second parse of the same
          // element gets back the same source instance, and a new one is built and stored only on
          // a miss. When the source implements JrClassPathScanningCandidateComponentProvider, it
          // receives this parser's _monitoredClasses.
          c.replace("{  $_ = (org.springframework.data.repository.config.XmlRepositoryConfigurationSource) _sources.get($1);" +
              "  if ($_ == null) { $_ = $proceed($$); _sources.put($1, $_); }" +
              "  if ($_ instanceof " + JrClassPathScanningCandidateComponentProvider.class.getName() + ") {" +
              "    ((" + JrClassPathScanningCandidateComponentProvider.class.getName() + ")$_).setMonitoredClasses(_monitoredClasses);" +
              "  }" +
              "}");
        }
      }
      
    });
    // reparse copies the already instrumented parse with the same parameters, preserving the
    // original parsing logic after parse's body is overwritten.
    CtMethod reparseMethod = CtNewMethod.copy(parseMethod, "reparse", ctClass, null);
    ctClass.addMethod(reparseMethod);
    // $0, $1 and $2 are the parser and parse's two arguments; registration happens on every parse
    // call, before the real work in reparse.
    parseMethod.setBody("{" +
                        "  " + AnnotationBeanDefinitionManager.class.getName() + ".registerComponentScanner($0, $1, $2); " +
                        " return reparse($1, $2);" +
                        "}");
    reparseMethod.insertBefore(AnnotationBeanDefinitionManager.class.getName() + ".enterScanner($2);");
    // The true flag places exitScanner in a finally block, so scanner state is left even when
    // parsing throws.
    reparseMethod.insertAfter(AnnotationBeanDefinitionManager.class.getName() + ".exitScanner();", true);
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringPlugin());
  }
}
