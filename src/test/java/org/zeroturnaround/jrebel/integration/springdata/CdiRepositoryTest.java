/*
 * Starts a Weld SE container with discovery off, Spring Data's JPA CDI extension, and CdiBeans
 * plus both repository interfaces as bean classes. It checks that the extension adds a repository
 * bean only for a type the bean manager does not already have: PetRepository keeps the single bean
 * from CdiBeans, and PersonRepository still ends up with exactly one bean.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jakarta.enterprise.inject.spi.Bean;
import jakarta.enterprise.inject.spi.BeanManager;
import org.jboss.weld.environment.se.Weld;
import org.jboss.weld.environment.se.WeldContainer;
import org.junit.jupiter.api.Test;
import org.springframework.data.jpa.repository.cdi.JpaRepositoryExtension;
import org.zeroturnaround.jrebel.integration.springdata.cdi.CdiBeans;
import org.zeroturnaround.jrebel.integration.springdata.sample.PersonRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;

class CdiRepositoryTest {
  @Test
  void registersOnlyTheRepositoriesTheBeanManagerDoesNotHave() {
    // try-with-resources shuts the container down even when an assertion fails.
    try (WeldContainer weld = new Weld().disableDiscovery().addExtension(new JpaRepositoryExtension()).addBeanClasses(CdiBeans.class, PetRepository.class, PersonRepository.class).initialize()) {
      BeanManager beanManager = weld.getBeanManager();
      Bean<?> pets = beanManager.getBeans(PetRepository.class).iterator().next();
      assertEquals(1, beanManager.getBeans(PetRepository.class).size());
      // The bean class being CdiBeans shows that the existing bean won and the extension added no
      // second PetRepository bean.
      assertEquals(CdiBeans.class, pets.getBeanClass());
      assertEquals(1, beanManager.getBeans(PersonRepository.class).size());
    }
  }
}
