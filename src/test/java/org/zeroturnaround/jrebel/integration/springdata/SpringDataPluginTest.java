/*
 * Boots the sample application and checks that the injected PersonRepository is a JDK proxy with a
 * handler from RepositoryReloadingProxyFactoryBuilder, and that SpringDataPlugin declines a class
 * loader without Spring Data.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.zeroturnaround.jrebel.integration.springdata.sample.PersonRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.SampleApplication;

@SpringBootTest(classes = SampleApplication.class)
class SpringDataPluginTest {
  @Autowired
  PersonRepository people;

  @Test
  void startsUnderTheAgentOnlyWhereSpringDataIs() throws Exception {
    assertTrue(Proxy.isProxyClass(people.getClass()));
    assertTrue(Proxy.getInvocationHandler(people).getClass().getName().startsWith(RepositoryReloadingProxyFactoryBuilder.class.getName()));
    // With no URLs and a null parent, the loader sees only bootstrap classes, so every getResource
    // lookup for a Spring Data class file returns null.
    try (URLClassLoader empty = new URLClassLoader(new URL[0], null)) {
      assertFalse(new SpringDataPlugin().checkDependencies(empty, name -> empty.getResource(name.replace('.', '/') + ".class")));
    }
  }
}
