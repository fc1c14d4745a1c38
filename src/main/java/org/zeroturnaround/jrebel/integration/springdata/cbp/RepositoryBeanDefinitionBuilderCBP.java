/*
 * Rewrites the processed class's detectCustomImplementation method so that while it runs, the
 * configuration's implementation class name is passed to JrSingleClassScanUtil.enterScanClassName,
 * and exitScanClassName is called when it ends. The patch is applied only when
 * SpringPluginDetector reports the Spring core plugin. The caching policy keys on that same flag,
 * so bytecode cached with the patch is not reused when the plugin is absent.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.springframework.core.JrSingleClassScanUtil;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * Marks the repository's custom implementation class as the class being scanned
 * while <code>RepositoryBeanDefinitionBuilder.detectCustomImplementation()</code> runs.
 */
public class RepositoryBeanDefinitionBuilderCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    if (!SpringPluginDetector.hasSpringCorePlugin()) return;

    handleDetectCustomImplementation(ctClass);
  }

  public void handleDetectCustomImplementation(final CtClass ctClass) throws Exception {
    // A null result means the class declares no such method, and the class is then left unchanged.
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "detectCustomImplementation");
    if (m != null) {
      m.insertBefore(JrSingleClassScanUtil.class.getName() + ".enterScanClassName(configuration.getImplementationClassName());");
      // The true flag makes the exit call run as a finally block, so it still runs when detection
      // throws; otherwise the enter call would be left unmatched.
      m.insertAfter(JrSingleClassScanUtil.class.getName() + ".exitScanClassName();", true);
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringCorePlugin());
  }
}
