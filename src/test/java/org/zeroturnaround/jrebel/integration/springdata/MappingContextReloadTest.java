/*
 * Checks how patched mapping contexts behave when an entity class is reloaded. A minimal
 * AbstractMappingContext records whether MappingContextUtil reports a reload while it creates an
 * entity, and can be told to fail. The tests cover re-adding the reloaded entity with fresh type
 * information while other entities stay, clearing the reload flag even when creation fails,
 * ignoring reloads once the context's class loader is destroyed, re-adding a Neo4j node entity,
 * and regenerating the accessor and instantiator classes built for an entity.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.data.mapping.Association;
import org.springframework.data.mapping.context.AbstractMappingContext;
import org.springframework.data.mapping.model.AnnotationBasedPersistentProperty;
import org.springframework.data.mapping.model.BasicPersistentEntity;
import org.springframework.data.mapping.model.EntityInstantiators;
import org.springframework.data.mapping.model.Property;
import org.springframework.data.mapping.model.SimpleTypeHolder;
import org.springframework.data.neo4j.core.mapping.Neo4jMappingContext;
import org.springframework.data.util.TypeInformation;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;
import org.zeroturnaround.jrebel.integration.springdata.sample.Movie;
import org.zeroturnaround.jrebel.integration.springdata.sample.Person;
import org.zeroturnaround.jrebel.integration.springdata.sample.Pet;

class MappingContextReloadTest {

  /**
   * The smallest concrete property type; these tests use no associations, so createAssociation
   * returns null.
   */
  static class Prop extends AnnotationBasedPersistentProperty<Prop> {
    Prop(Property property, BasicPersistentEntity<?, Prop> owner, SimpleTypeHolder holder) {
      super(property, owner, holder);
    }

    protected Association<Prop> createAssociation() {
      return null;
    }
  }

  /**
   * fail makes entity creation throw; reloadingSeen keeps the reload flag as it was during the
   * last entity creation.
   */
  static class Context extends AbstractMappingContext<BasicPersistentEntity<Object, Prop>, Prop> {
    boolean fail;
    boolean reloadingSeen;

    /**
     * Records the flag before the fail check, so the flag is captured even for a creation that
     * throws.
     */
    protected <T> BasicPersistentEntity<Object, Prop> createPersistentEntity(TypeInformation<T> type) {
      reloadingSeen = MappingContextUtil.isReloading();
      if (fail) {
        throw new IllegalStateException("cannot map");
      }
      return new BasicPersistentEntity<Object, Prop>((TypeInformation<Object>) type);
    }

    protected Prop createPersistentProperty(Property property, BasicPersistentEntity<Object, Prop> owner, SimpleTypeHolder holder) {
      return new Prop(property, owner, holder);
    }
  }

  @Test
  void reAddsTheEntityOfAReloadedClassAfterTheTypeCacheForgotIt() throws Exception {
    Context context = new Context();
    BasicPersistentEntity<Object, Prop> pet = context.getRequiredPersistentEntity(Pet.class);
    BasicPersistentEntity<Object, Prop> person = context.getRequiredPersistentEntity(Person.class);
    // touch makes the class file newer and asserts the reload happened, which fires the class
    // listeners, among them ClassTypeInformationCleaner that drops Pet from the type cache.
    Reload.touch(Pet.class);
    BasicPersistentEntity<Object, Prop> reloaded = context.getRequiredPersistentEntity(Pet.class);
    assertNotSame(pet, reloaded);
    // The entity's type information is new and is the one the cache now returns, so the cache was
    // cleared before the entity was built again.
    assertNotSame(pet.getTypeInformation(), reloaded.getTypeInformation());
    assertSame(TypeInformation.of(Pet.class), reloaded.getTypeInformation());
    // Person was not reloaded, so its entity is the same instance.
    assertSame(person, context.getRequiredPersistentEntity(Person.class));
    // The flag was on while Pet was re-added and is off again afterwards.
    assertTrue(context.reloadingSeen);
    assertFalse(MappingContextUtil.isReloading());

    context.fail = true;
    // touch asserts that the reload succeeds, so the creation failure does not escape the
    // listener, and the flag is still cleared.
    Reload.touch(Pet.class);
    assertFalse(MappingContextUtil.isReloading());

    context.fail = false;
    ((ClassLoaderDestructionListener) (Object) context).onDestroy(context.getClass().getClassLoader());
    reloaded = context.getRequiredPersistentEntity(Pet.class);
    Reload.touch(Pet.class);
    // After onDestroy a reload no longer replaces the entity, so the context has stopped reacting
    // to class events.
    assertSame(reloaded, context.getRequiredPersistentEntity(Pet.class));
  }

  @Test
  void neo4jReAddsANodeEntityWithoutADuplicateLabel() throws Exception {
    // The Neo4j context already holds Movie's label, so re-adding Movie must get past it and give
    // a new entity.
    Neo4jMappingContext context = new Neo4jMappingContext();
    Object movie = context.getRequiredPersistentEntity(Movie.class);
    Reload.touch(Movie.class);
    assertNotSame(movie, context.getRequiredPersistentEntity(Movie.class));
  }

  @Test
  void generatedClassesGetNewBytecodeFromTheReloadedEntity() throws Exception {
    Context context = new Context();
    BasicPersistentEntity<Object, Prop> entity = context.getRequiredPersistentEntity(Pet.class);
    // Creating an instance and reading a property makes the generated instantiator and accessor
    // classes exist before the reload.
    Object pet = new EntityInstantiators().getInstantiatorFor(entity).createInstance(entity, null);
    entity.getPropertyAccessor(pet).getProperty(entity.getRequiredPersistentProperty("name"));
    Reload.touch(Pet.class);
    // Both generators carry the static jrNameToClass map and jrFactory that the patch adds.
    for (String generator : new String[] { "ClassGeneratingPropertyAccessorFactory$PropertyAccessorClassGenerator",
        "ClassGeneratingEntityInstantiator$ObjectInstantiatorClassGenerator" }) {
      Class<?> klass = Class.forName("org.springframework.data.mapping.model." + generator);
      String name = null;
      for (Object generated : ((Map<?, ?>) staticField(klass, "jrNameToClass")).keySet()) {
        // Keeps the last generated name that starts with Pet's class name; if there is none, name
        // stays null and Class.forName fails the test.
        name = generated.toString().startsWith(Pet.class.getName()) ? generated.toString() : name;
      }
      // The generated class can be found through Pet's class loader without being initialized.
      assertNotNull(Class.forName(name, false, Pet.class.getClassLoader()));
      // After the reload the factory supplies new bytecode for that generated class.
      assertNotNull(((RefreshableBytecodeFactory) staticField(klass, "jrFactory")).jrGetNewBytes(name));
    }

    // The rebuilt entity yields a working instantiator and accessor, and the set name shows up on
    // the Pet itself.
    BasicPersistentEntity<Object, Prop> reloaded = context.getRequiredPersistentEntity(Pet.class);
    pet = new EntityInstantiators().getInstantiatorFor(reloaded).createInstance(reloaded, null);
    reloaded.getPropertyAccessor(pet).setProperty(reloaded.getRequiredPersistentProperty("name"), "Rex");
    assertEquals("Rex", ((Pet) pet).getName());
  }

  /**
   * Reads a private static field, hence setAccessible and the null receiver.
   */
  private static Object staticField(Class<?> klass, String name) throws Exception {
    Field field = klass.getDeclaredField(name);
    field.setAccessible(true);
    return field.get(null);
  }
}
