package org.zeroturnaround.jrebel.integration.springdata.cdi;

import jakarta.enterprise.context.Dependent;
import jakarta.enterprise.inject.Produces;
import jakarta.persistence.EntityManager;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;

/** The CDI application's own beans: an EntityManager and a PetRepository of its own. */
public class CdiBeans {
  @Produces
  @Dependent
  EntityManager entityManager() {
    return null;
  }

  @Produces
  @Dependent
  PetRepository pets() {
    return null;
  }
}
