/*
 * Boots the sample application and checks what the reloading proxy around a repository does after
 * its interface or domain class is reloaded. Reload.target reads the repository instance behind
 * the proxy's invocation handler. The tests cover a lazy rebuild with fragments on the next real
 * call, keeping the old repository when the rebuild fails, cache keys that include the domain
 * type, and clearing the CRUD metadata cache only when a repository interface is reloaded.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.zeroturnaround.jrebel.integration.springdata.Reload.field;
import static org.zeroturnaround.jrebel.integration.springdata.Reload.target;

import java.lang.reflect.Constructor;
import java.util.Map;

import jakarta.persistence.EntityManager;
import jakarta.persistence.EntityManagerFactory;
import org.junit.jupiter.api.Test;
import org.springframework.aop.Advisor;
import org.springframework.aop.framework.Advised;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.jpa.repository.support.JpaRepositoryFactory;
import org.springframework.data.repository.core.RepositoryMetadata;
import org.springframework.data.repository.core.support.AbstractRepositoryMetadata;
import org.springframework.data.repository.core.support.RepositoryComposition.RepositoryFragments;
import org.springframework.data.repository.core.support.RepositoryFactorySupport;
import org.zeroturnaround.jrebel.integration.springdata.sample.Person;
import org.zeroturnaround.jrebel.integration.springdata.sample.PersonRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.Pet;
import org.zeroturnaround.jrebel.integration.springdata.sample.PetRepository;
import org.zeroturnaround.jrebel.integration.springdata.sample.SampleApplication;

@SpringBootTest(classes = SampleApplication.class)
class RepositoryReloadTest {
  @Autowired
  PersonRepository people;
  @Autowired
  EntityManagerFactory emf;

  @Test
  void rebuildsTheRepositoryWithItsFragmentsAfterTheInterfaceIsReloaded() throws Exception {
    // A saved row, so the count after the rebuild shows the new repository reads the same
    // database.
    people.save(new Person("Bob"));
    Object before = target(people);
    Reload.touch(PersonRepository.class);
    // hashCode and toString do not rebuild: the target is still the same object afterwards.
    people.hashCode();
    people.toString();
    assertSame(before, target(people));
    // The first repository method call after the reload rebuilds the target, and the greet method
    // still answers.
    assertEquals("Hello Bob", people.greet("Bob"));
    assertNotSame(before, target(people));
    assertTrue(people.count() > 0);
    // The rebuilt repository still throws UnsupportedOperationException for a null name.
    assertThrows(UnsupportedOperationException.class, () -> people.greet(null));
  }

  /**
   * fail is set only after the first repository is built, so only the rebuild after the reload
   * throws.
   */
  static class FailingFactory extends JpaRepositoryFactory {
    boolean fail;

    FailingFactory(EntityManager em) {
      super(em);
    }

    @Override
    public <T> T getRepository(Class<T> repositoryInterface, RepositoryFragments fragments) {
      if (fail) {
        throw new IllegalStateException("rebuild fails");
      }
      return super.getRepository(repositoryInterface, fragments);
    }
  }

  @Test
  void aFailedRebuildKeepsThePreviousRepository() throws Exception {
    // Built straight from an entity manager, outside the Spring context.
    FailingFactory factory = new FailingFactory(emf.createEntityManager());
    PetRepository pets = factory.getRepository(PetRepository.class);
    Object before = target(pets);
    factory.fail = true;
    Reload.touch(PetRepository.class);
    // The failing rebuild is triggered here, yet findAll returns normally and the previous target
    // stays in place.
    pets.findAll();
    assertSame(before, target(pets));
  }

  @Test
  void cacheKeysOfOtherDomainClassesDiffer() throws Exception {
    // The key class is a private nested class, so it is reached by name and reflection.
    Constructor<?> key = Class.forName(RepositoryFactorySupport.class.getName() + "$RepositoryInformationCacheKey")
        .getDeclaredConstructor(RepositoryMetadata.class, RepositoryFragments.class);
    key.setAccessible(true);
    RepositoryMetadata pets = AbstractRepositoryMetadata.getMetadata(PetRepository.class);
    RepositoryMetadata people = mock(RepositoryMetadata.class);
    // doReturn because the stubbed methods return wildcard Class types, which
    // when(...).thenReturn(...) does not compile with.
    doReturn(PetRepository.class).when(people).getRepositoryInterface();
    doReturn(Person.class).when(people).getDomainType();
    RepositoryFragments none = RepositoryFragments.empty();
    assertEquals(key.newInstance(pets, none), key.newInstance(pets, none));
    // The second metadata differs from the first only in its domain type, Person instead of the
    // one PetRepository declares, and that alone makes the keys unequal.
    assertNotEquals(key.newInstance(pets, none), key.newInstance(people, none));
  }

  @Test
  void reloadingAJpaRepositoryClearsTheCrudMetadataCache() throws Exception {
    // A call through the repository fills the interceptor's metadata cache.
    people.findAll();
    Object interceptor = null;
    for (Advisor advisor : ((Advised) target(people)).getAdvisors()) {
      if (advisor.getAdvice().getClass().getSimpleName().equals("CrudMethodMetadataPopulatingMethodInterceptor")) {
        interceptor = advisor.getAdvice();
      }
    }
    Map<?, ?> cache = (Map<?, ?>) field(interceptor, "metadataCache");
    assertFalse(cache.isEmpty());
    // Reloading the domain class leaves the cache filled; only reloading the repository interface
    // clears it.
    Reload.touch(Pet.class);
    assertFalse(cache.isEmpty());
    Reload.touch(PersonRepository.class);
    assertTrue(cache.isEmpty());
  }
}
