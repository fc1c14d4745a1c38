/*
 * Applies the processors that preinit registered to classes taken from other Spring Data releases.
 * Each row names a class, the space-separated jars it is read from under target/versions, and the
 * space-separated names the patch must bring in. The pool holds those jars first and then the
 * test's class path with every org.springframework.data class hidden, so the patch only sees the
 * other release. After the patched class is written out, a name counts as found if the class
 * refers to it or if it, or a superclass in the pool, declares a method or field of that name.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URL;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.zeroturnaround.bundled.javassist.ClassPath;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.LoaderClassPath;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * The processors that preinit registered, applied to the classes of other Spring Data versions:
 * the patch compiles and adds its members.
 */
class OtherVersionsTest {

  /**
   * Columns are split on the pipe; inside a column the jars and the expected names are split on
   * spaces.
   */
  @ParameterizedTest
  @CsvSource(delimiter = '|', value = {
      "org.springframework.data.core.ClassTypeInformation | spring-data-commons-4.0.3 | removeClass",
      "org.springframework.data.mapping.context.AbstractMappingContext | spring-data-commons-4.0.3 | onClassEvent",
      "org.springframework.data.neo4j.fieldaccess.DelegatingFieldAccessorFactory | spring-data-neo4j-3.4.6.RELEASE spring-data-commons-1.11.0.RELEASE | onClassEvent",
      "org.springframework.data.repository.config.AbstractRepositoryConfigDefinitionParser | spring-data-commons-core-1.1.0.RELEASE | reparse",
      "org.springframework.data.repository.config.RepositoryBeanDefinitionRegistrarSupport | spring-data-commons-1.5.0.RELEASE | jr_registerRepositoriesIn org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager",
      "org.springframework.data.repository.config.RepositoryBeanDefinitionBuilder | spring-data-commons-1.5.0.RELEASE | org.springframework.core.JrSingleClassScanUtil",
      "org.springframework.data.repository.config.CustomRepositoryImplementationDetector | spring-data-commons-1.11.0.RELEASE | __detectCustomImplementation",
      "org.springframework.data.repository.config.CustomRepositoryImplementationDetector | spring-data-commons-1.13.9.RELEASE | __detectCustomImplementation",
      "org.springframework.data.repository.config.CustomRepositoryImplementationDetector | spring-data-commons-2.0.0.RELEASE | __findCandidateBeanDefinitions",
      "org.springframework.data.mongodb.config.MappingMongoConverterParser | spring-data-mongodb-1.0.4.RELEASE spring-data-commons-core-1.1.0.RELEASE | reparse",
      "org.springframework.data.rest.repository.RepositoryExporter | spring-data-rest-repository-1.0.0.RELEASE spring-data-commons-1.5.0.RELEASE | reset getClassesToCheck",
      "org.springframework.data.rest.core.mapping.RepositoryResourceMappings | spring-data-rest-core-2.6.0.RELEASE spring-data-commons-1.13.9.RELEASE spring-hateoas-0.23.0.RELEASE | jrRelProvider getClassesToCheck",
  })
  void patchesTheClassesOfOtherVersions(String className, String jars, String expected) throws Exception {
    // A pool without the system class path, so only the sources appended below are searched, in
    // that order.
    ClassPool cp = new ClassPool(false);
    for (String jar : jars.split(" ")) {
      cp.appendClassPath("target/versions/" + jar + ".jar");
    }
    // Appended last, so classes missing from the jars come from the test's class path, but Spring
    // Data classes are never taken from it.
    cp.appendClassPath(new WithoutSpringData());
    // Uses the first processor registered under the class name.
    CtClass ctClass = Patching.patch(cp, className);
    // Writing the bytecode must succeed for the patched class.
    ctClass.toBytecode();
    for (String member : expected.split(" ")) {
      // Names of referenced classes pass this way, such as the helper classes listed in the rows.
      boolean found = ctClass.getRefClasses().contains(member);
      // Climbs superclasses until the name is found or there is no further superclass.
      for (CtClass c = ctClass; c != null && !found; c = c.getSuperclass()) {
        found = JavassistUtil.hasDeclaredMethod(c, member) || JavassistUtil.hasDeclaredField(c, member);
      }
      // The member name is the failure message, so a failing row shows which name is missing.
      assertTrue(found, member);
    }
  }

  /** The test's class path without the Spring Data of the reference stack. */
  static class WithoutSpringData implements ClassPath {
    private final ClassPath classPath = new LoaderClassPath(OtherVersionsTest.class.getClassLoader());

    public InputStream openClassfile(String className) throws org.zeroturnaround.bundled.javassist.NotFoundException {
      // Returning null means not found here; as this path comes last, the class is then not found
      // at all.
      return className.startsWith("org.springframework.data.") ? null : classPath.openClassfile(className);
    }

    public URL find(String className) {
      return className.startsWith("org.springframework.data.") ? null : classPath.find(className);
    }
  }
}
