/*
 * Parses repositories.xml into a plain bean factory, drops the petRepository and converter
 * definitions and checks that the host's rescan registers both again. It then reaches into the
 * Spring Data JPA and MongoDB namespace handlers to check that the parsers for repositories and
 * mapping-converter recorded PetRepository's package as scanned.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ClassPathResource;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;

class XmlRepositoryRescanTest {
  @Test
  void aHostRescanParsesTheRepositoriesAndTheMappingConverterAgain() throws Exception {
    DefaultListableBeanFactory registry = new DefaultListableBeanFactory();
    XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(registry);
    reader.loadBeanDefinitions(new ClassPathResource("repositories.xml"));
    // With both definitions removed first, the assertions below can pass only if rescan registers
    // them anew.
    registry.removeBeanDefinition("petRepository");
    registry.removeBeanDefinition("converter");
    AnnotationBeanDefinitionManager.rescan(registry);
    assertTrue(registry.containsBeanDefinition("petRepository"));
    assertTrue(registry.containsBeanDefinition("converter"));

    // Here org.zeroturnaround.jrebel.integration.springdata.sample, which each parser's scan must
    // have added.
    String sample = PetRepository.class.getPackageName();
    assertTrue(scannedBy(reader, "http://www.springframework.org/schema/data/jpa", "repositories").getScannedPackages().contains(sample));
    assertTrue(scannedBy(reader, "http://www.springframework.org/schema/data/mongo", "mapping-converter").getScannedPackages().contains(sample));
  }

  /** The manager of the parser that the namespace's handler uses for the element. */
  private static ClassPathScanningDirManager scannedBy(XmlBeanDefinitionReader reader, String namespace, String element) throws Exception {
    Object handler = reader.getNamespaceHandlerResolver().resolve(namespace);
    // NamespaceHandlerSupport keeps its element parsers in the private map parsers, keyed by local
    // element name; the parser found there holds the manager in _monitoredClasses.
    return (ClassPathScanningDirManager) Reload.field(((Map<?, ?>) Reload.field(handler, "parsers")).get(element), "_monitoredClasses");
  }
}
