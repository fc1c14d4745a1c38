/*
 * Opens the repository configuration delegate to rescans and stops rescans from registering root
 * beans again. The class gets JrRepositoryConfigurationDelegate and a jr_registerRepositoriesIn
 * method that forwards to its own registerRepositoriesIn. Inside registerRepositoriesIn, the call
 * to registerBeansForRoot runs only when JrScannerManager.isScanning() is false. The patch needs
 * both the Spring and Spring core plugins, and the caching policy keys on both flags so a change
 * in either selects a different cached result.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.springframework.core.JrScannerManager;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrRepositoryConfigurationDelegate;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * Exposes repository registration for rescanning and skips root bean registration while scanning.
 */
public class RepositoryConfigurationDelegateCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if ( !SpringPluginDetector.hasSpringPlugin() ) return;
    if ( !SpringPluginDetector.hasSpringCorePlugin() ) return;

    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.springframework.beans.factory.support.BeanDefinitionRegistry");
    cp.importPackage("org.springframework.data.repository.config.RepositoryConfigurationExtension");
    
    ctClass.addInterface( 
        cp.get(JrRepositoryConfigurationDelegate.class.getName()));
    // The third argument is ignored. For a wrong extension type, the warning is logged before the
    // cast, which then throws ClassCastException, so the log explains the failure.
    ctClass.addMethod(CtMethod.make(
        "public void jr_registerRepositoriesIn(BeanDefinitionRegistry registry, Object extension, Object additional) { " +
        "  if(!(extension instanceof RepositoryConfigurationExtension)) " +
        "    LoggerFactory.getLogger(\"SpringData\").warn(" +
        "      \"extension not instance of RepositoryConfigurationExtension!\"); " +
        "  registerRepositoriesIn(registry," +
        "                         (RepositoryConfigurationExtension) extension); " +
        "}",
        ctClass));
            
    // do not register beans for the root while a rescan is in progress
    CtMethod registerRepositoriesIn = ctClass.getDeclaredMethod("registerRepositoriesIn");
    // registerRepositoriesIn is looked up by name only; if it is absent, NotFoundException
    // propagates out of process.
    registerRepositoriesIn.instrument(
        new ExprEditor() {
          public void edit(MethodCall m) throws CannotCompileException {
            if ("registerBeansForRoot".equals(m.getMethodName())) {
              // On a first, non-scanning pass the call runs as before; during a rescan it is
              // skipped entirely, so root-level beans from the first pass are not registered a
              // second time.
              m.replace("if (!" + JrScannerManager.class.getName() + ".isScanning()) {" +
                        "  $_ = $proceed($$);" +
                        "}");
            }
          }
    
        });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both detector flags form the key, because process returns early unless both are true.
    return CachingPolicy.keyOnFlags(
             SpringPluginDetector.hasSpringPlugin(),
             SpringPluginDetector.hasSpringCorePlugin() );
  }
}
