/*
 * Instruments the repository factory to report the spring-data manifest version for each
 * constructed instance, and to pass every repository it returns through
 * RepositoryReloadingProxyFactoryBuilder. The Spring Data 2 entry point is used when
 * getRepository(Class, RepositoryFragments) exists; otherwise the Spring Data 1 entry point is
 * used for getRepository(Class, Object).
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.VersionStats;

public class RepositoryFactorySupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    cp.importPackage("org.zeroturnaround.jrebel.integration.springdata");
    cp.importPackage(VersionStats.class.getName());
    
    CtConstructor[] cs = ctClass.getDeclaredConstructors();
    for (int i = 0; i < cs.length; i++) {
      // Only super-calling constructors report, so a constructor chained through this(...) does
      // not report twice.
      if (cs[i].callsSuper()) {
        cs[i].insertAfter("{  VersionStats.reportAnyManifestVersion(\"spring-data\", " + ctClass.getName() + ".class);" +
        		          "}");
      }
    }

    try {
      // A NotFoundException from cp.get or getDeclaredMethod selects the fallback. If the fallback
      // overload is missing too, its exception leaves process.
      ctClass.getDeclaredMethod("getRepository",
                                cp.get(new String[] {"java.lang.Class", "org.springframework.data.repository.core.support.RepositoryComposition$RepositoryFragments"}))
             .insertAfter("$_ = ($r) RepositoryReloadingProxyFactoryBuilder.wrapSpringData2RepositoryFactory($_, $0, $1, $2);");
    }
    catch (NotFoundException e) {
      // fall back to the getRepository(Class, Object) signature
      ctClass.getDeclaredMethod("getRepository",
                                cp.get(new String[] {"java.lang.Class", "java.lang.Object"}))
             .insertAfter("$_ = ($r) RepositoryReloadingProxyFactoryBuilder.wrapSpringData1RepositoryFactory($_, $0, $1, $2);");
    }
    
  }

}
