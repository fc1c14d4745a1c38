/*
 * Patches the CDI extension's afterBeanDiscovery so that a repository bean the bean manager
 * already resolves is not created again. process does nothing when neither the javax nor the
 * jakarta BeanManager class is visible to the pool. Otherwise, each createRepositoryBean call
 * inside afterBeanDiscovery is replaced by a bean manager lookup that either proceeds or yields
 * null. Each registerBean or addBean call is wrapped so that a null bean is skipped.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.SpringDataPlugin;

/**
 * CBP managing CDI bean registration in JpaRepositoryExtension.
 * 
 */
public class JpaRepositoryExtensionCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    if (!hasJavaxBeanManagerClass(cp) && !hasJakartaBeanManagerClass(cp)) {
      // CBP not relevant
      return;
    }

    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.getDeclaredMethod("afterBeanDiscovery").instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        if ("createRepositoryBean".equals(m.getMethodName())) {
          // In the replaced call, $1 is the type argument, $2 a set of annotations and $3 the bean
          // manager; getBeans takes an array, hence toAnnotationArray. Any exception from the
          // lookup leaves exists false, so the original call proceeds. For example, if getBeans
          // returns one bean, exists becomes true, the skip is logged, and null goes to the
          // following register call.
          m.replace("{" +
          // skip creating a repository bean the bean manager already knows
            "  boolean exists = false; " +
            "  try {" +
            "    exists = !$3.getBeans($1, " + JpaRepositoryExtensionCBP.class.getName()
            + ".toAnnotationArray($2)).isEmpty();" +
            "  } catch (Exception e) {}" +
            "  if (!exists) {" +
            "    $_ = $proceed($$); " +
            "  } else {" +
            "    LoggerFactory.getLogger(\"" + SpringDataPlugin.PRODUCT_PREFIX + "\").info(\"Skipping registration of CDI bean for {}\", $1);" +
            "    $_ = null;" +
            "  }" +
            "}");
        }
        else if ("registerBean".equals(m.getMethodName()) || "addBean".equals(m.getMethodName())) {
          // a skipped repository bean is null and must not be registered
          m.replace("{" +
            "  if ($1 != null) $_ = $proceed($$); }");
        }

      }
    });
  }

  private static boolean hasJavaxBeanManagerClass(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "javax.enterprise.inject.spi.BeanManager");
  }
  
  private static boolean hasJakartaBeanManagerClass(ClassPool cp) {
    return JavassistUtil.hasClass(cp, "jakarta.enterprise.inject.spi.BeanManager");
  }

  /**
   * Called by name from the generated source, so it must stay public and static. An empty set
   * yields an empty array.
   */
  public static Annotation[] toAnnotationArray(Set<Annotation> annotations) {
    return annotations.toArray(new Annotation[annotations.size()]);
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // These two class checks decide whether process does anything, so both are part of the cache
    // key.
    return CachingPolicy.keyOnFlags(hasJavaxBeanManagerClass(cp), hasJakartaBeanManagerClass(cp));
  }
}
