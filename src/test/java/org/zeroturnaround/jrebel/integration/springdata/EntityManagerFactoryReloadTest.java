/*
 * Boots the sample application and asks EmfReloader to rebuild every entity manager factory. It
 * then checks that the factory bean holds a new native EntityManagerFactory and that the autowired
 * PetRepository still saves and reads a Pet through it.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import jakarta.persistence.EntityManagerFactory;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.orm.jpa.LocalContainerEntityManagerFactoryBean;
import org.zeroturnaround.jrebel.integration.springdata.sample.Pet;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.SampleApplication;

@SpringBootTest(classes = SampleApplication.class)
class EntityManagerFactoryReloadTest {
  @Autowired
  ApplicationContext context;
  @Autowired
  PetRepository pets;

  @Test
  void everyFactoryBeanBuildsItsEntityManagerFactoryAgain() {
    // The leading ampersand returns the factory bean itself instead of the EntityManagerFactory it
    // produces.
    LocalContainerEntityManagerFactoryBean bean = context.getBean("&entityManagerFactory", LocalContainerEntityManagerFactoryBean.class);
    EntityManagerFactory before = bean.getNativeEntityManagerFactory();
    EmfReloader.reloadEntityManagerFactories();
    // Not the same instance means the factory was built again rather than kept.
    assertNotSame(before, bean.getNativeEntityManagerFactory());
    Pet pet = new Pet();
    pet.setName("Rex");
    // A save followed by a read by the generated id, so both writing and reading have to work
    // after the rebuild.
    assertEquals("Rex", pets.findById(pets.save(pet).getId()).get().getName());
  }
}
