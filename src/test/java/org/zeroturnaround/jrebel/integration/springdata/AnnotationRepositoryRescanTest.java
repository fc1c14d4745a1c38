/*
 * Boots the sample application without a web server and checks the patched repository
 * configuration against host rescans. A rescan must register a removed repository bean again but
 * leave out the root jpaContext bean. A configuration source must record the scanned packages in
 * its ClassPathScanningDirManager once its candidates are read. Custom implementation detection
 * must run with the scan class name set to its postfix and clear it even when the scan throws.
 * With the rebel.spring.rescan_custom_repositories property off, the patched detector must find
 * nothing while a scan is in progress.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Method;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.core.JrScannerManager;
import org.springframework.core.JrSingleClassScanUtil;
import org.springframework.core.env.Environment;
import org.springframework.core.io.ResourceLoader;
import org.springframework.core.type.AnnotationMetadata;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;
import org.springframework.data.repository.config.AnnotationRepositoryConfigurationSource;
import org.springframework.data.repository.config.CustomRepositoryImplementationDetector;
import org.springframework.data.repository.config.ImplementationDetectionConfiguration;
import org.springframework.data.repository.config.ImplementationLookupConfiguration;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.jrebel.integration.springdata.cbp.CustomRepositoryImplementationDetectorCBP;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.SampleApplication;

/**
 * A web application type of none keeps the servlet stack out, so only the repository and JPA beans
 * start.
 */
@SpringBootTest(classes = SampleApplication.class, properties = "spring.main.web-application-type=none")
class AnnotationRepositoryRescanTest {
  @Autowired
  ConfigurableApplicationContext context;

  @Test
  void aHostRescanRegistersTheRepositoriesAgainButNotTheRootBeans() {
    // The cast holds for the Spring Boot context and is needed for removeBeanDefinition.
    DefaultListableBeanFactory registry = (DefaultListableBeanFactory) context.getBeanFactory();
    // Checking jpaContext first makes its absence after the rescan mean it was skipped, not that
    // it never existed.
    assertTrue(registry.containsBeanDefinition("jpaContext"));
    registry.removeBeanDefinition("petRepository");
    registry.removeBeanDefinition("jpaContext");
    // Both definitions are gone before this call, so whatever is present afterwards came from the
    // rescan alone.
    AnnotationBeanDefinitionManager.rescan(registry);
    assertTrue(registry.containsBeanDefinition("petRepository"));
    assertFalse(registry.containsBeanDefinition("jpaContext"));
  }

  @Test
  void componentProvidersShareTheSourcesManager() throws Exception {
    // A fresh source built from SampleApplication's annotations, so the check does not depend on
    // the source the boot run used.
    AnnotationRepositoryConfigurationSource source = new AnnotationRepositoryConfigurationSource(
        AnnotationMetadata.introspect(SampleApplication.class), EnableJpaRepositories.class, context, context.getEnvironment(),
        (DefaultListableBeanFactory) context.getBeanFactory());
    // Reading the candidates to a list drives the scan; the package is only recorded once the
    // candidates have been read.
    source.getCandidates(context).toList();
    // _monitoredClasses is a field the patch adds; Reload.field searches superclasses too, so it
    // is found wherever it is declared.
    ClassPathScanningDirManager manager = (ClassPathScanningDirManager) Reload.field(source, "_monitoredClasses");
    assertTrue(manager.getScannedPackages().contains(PetRepository.class.getPackageName()));
  }

  @Test
  void customImplementationDetectionRunsInsideTheScanOfItsPostfix() {
    ImplementationLookupConfiguration lookup = mock(ImplementationLookupConfiguration.class);
    // A one-element array, because the lambda below can only capture an effectively final local.
    String[] scanned = new String[1];
    when(lookup.getImplementationPostfix()).thenReturn("Impl");
    // The answer records the scan class name at the moment the filters are read, then throws, so
    // one run shows both the value during the scan and the cleanup after a failure.
    when(lookup.getExcludeFilters()).then(invocation -> {
      scanned[0] = JrSingleClassScanUtil.getScanClassName();
      throw new IllegalStateException("scan fails");
    });
    CustomRepositoryImplementationDetector detector = new CustomRepositoryImplementationDetector(context.getEnvironment(), context);
    // The failure is not swallowed: it reaches the caller of detectCustomImplementation.
    assertThrows(IllegalStateException.class, () -> detector.detectCustomImplementation(lookup));
    assertEquals("Impl", scanned[0]);
    // Null here means the scan class name was reset even though the scan ended with an exception.
    assertNull(JrSingleClassScanUtil.getScanClassName());
  }

  @Test
  void withoutCustomRepositoryRescanDetectionFindsNothingDuringAReload() throws Exception {
    // The property is set only around patching and loading and cleared in finally, so other tests
    // see the default.
    System.setProperty("rebel.spring.rescan_custom_repositories", "false");
    Class<?> detector;
    try {
      // A pool over the system class path, the processor given explicitly, and a class loader of
      // its own, so the detector already loaded by the test is left as it was.
      detector = Patching.load(Patching.patch(new ClassPool(true), CustomRepositoryImplementationDetector.class.getName(),
          new CustomRepositoryImplementationDetectorCBP()));
    } finally {
      System.clearProperty("rebel.spring.rescan_custom_repositories");
    }
    // findCandidateBeanDefinitions is not public, hence the reflection and setAccessible.
    Method find = detector.getDeclaredMethod("findCandidateBeanDefinitions", ImplementationDetectionConfiguration.class);
    find.setAccessible(true);
    Object instance = detector.getConstructor(Environment.class, ResourceLoader.class).newInstance(context.getEnvironment(), context);
    // Scanning is switched on as during a reload and off again in finally, so a failure here
    // cannot leave later tests in scan mode.
    JrScannerManager.setScanning(true);
    try {
      // A null result is how the patched method reports that it found nothing.
      assertNull(find.invoke(instance, mock(ImplementationDetectionConfiguration.class)));
    } finally {
      JrScannerManager.setScanning(false);
    }
  }
}
