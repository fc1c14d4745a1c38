/*
 * Wraps Spring Data's custom repository implementation lookup so that each call runs inside a
 * named single class scan and is timed. process returns at once when the Spring core plugin is
 * absent. Otherwise it imports the helper types into the pool, adds a logger field, and passes the
 * class to handleDetectCustomImplementation. That method picks the first lookup method it finds
 * among four signatures and can add a guard for bean definition reloads. It then keeps the
 * original body in a "__" copy and gives the method a new body that enters the scan, delegates to
 * the copy, and exits.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.core.JrSingleClassScanUtil;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ConfigurationFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.StopWatch;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * Make sure custom repositories are reloaded (or processed for a single class
 * in auto mode).
 * <p>
 * It works together with JrBeanReloader.
 */
public class CustomRepositoryImplementationDetectorCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Read once per processor instance and true by default. When false, the reload guard below is
   * added, so this flag is also part of the cache key.
   */
  private final boolean isScanningEnabled = ConfigurationFactory.getInstance().getBoolean("rebel.spring.rescan_custom_repositories", true);

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!SpringPluginDetector.hasSpringCorePlugin()) {
      return;
    }

    cp.importPackage(JrBeanReloader.class.getName());
    cp.importPackage(JrSingleClassScanUtil.class.getName());
    cp.importPackage(Logger.class.getName());
    cp.importPackage(LoggerFactory.class.getName());
    cp.importPackage(StopWatch.class.getName());

    // The replacement body below uses jrLogger, so this field must exist before setBody compiles
    // it. The imports above let that source use short type names.
    ctClass.addField(CtField.make("Logger jrLogger = LoggerFactory.getLogger(\"Spring-Data\");", ctClass));

    handleDetectCustomImplementation(ctClass);
  }

  public void handleDetectCustomImplementation(CtClass ctClass) throws Exception {
    // Javassist source for the found method's first argument. It stays this way for the three
    // signatures whose first parameter is a String.
    String className = "$1";
    // The signatures are tried in a fixed order and the first match wins. For example, a class
    // that declares only findCandidateBeanDefinitions(String, Iterable, Iterable) misses the first
    // two lookups and still scans "$1".
    CtMethod m = JavassistUtil.getDeclaredMethod(ctClass, "detectCustomImplementation", new Class[] { String.class, Iterable.class });
    if(m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "detectCustomImplementation", new Class[] { String.class, Iterable.class, Iterable.class });
    }
    if(m == null) {
      m = JavassistUtil.getDeclaredMethod(ctClass, "findCandidateBeanDefinitions", new Class[] { String.class, Iterable.class, Iterable.class });
    } 
    if(m == null) {
      // the scanned name comes from the detection configuration here
      m = JavassistUtil.getDeclaredMethod(ctClass, "findCandidateBeanDefinitions", new String[]{ "org.springframework.data.repository.config.ImplementationDetectionConfiguration" });
      className = "$1.getImplementationPostfix()";
    }
    // None of the four signatures matched, so the class cannot be patched.
    if (m == null) {
      throw new NotFoundException("detectCustomImplementation");
    }

    // The guard is inserted before the copy is taken in the next step, so it ends up inside the
    // "__" method that the new body calls. While JrBeanReloader reports a reload, the whole call
    // then returns null.
    if (!isScanningEnabled) {
      // skip detection while bean definitions are being reloaded
      m.insertBefore("{" +
        "   if (JrBeanReloader.isReloadingBeanDefinitions()) {" +
        "     return null;" +
        "   }" +
        "}");
    }

    ctClass.addMethod(CtNewMethod.copy(m, "__" + m.getName(), ctClass, null));
    // The finally block calls exitScanClassName and stops the watch even when the delegate throws,
    // so each enterScanClassName stays paired. $$ passes all original arguments through unchanged.
    m.setBody("{" +
      "  StopWatch sw = jrLogger.createStopWatch(\"CustomRepositoryImplementationDetector#detectCustomImplementation\");" +
      "  JrSingleClassScanUtil.enterScanClassName(" + className + ");" +
      "  try {" +
      "    return __" + m.getName() + "($$);" +
      "  }" +
      "  finally {" +
      "    JrSingleClassScanUtil.exitScanClassName();" +
      "    sw.stop();" +
      "  }" +
      "}");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both flags change what process emits, so cached bytecode is reused only for the same plugin
    // presence and scanning setting.
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringCorePlugin(), isScanningEnabled);
  }
}
