/*
 * Registers bytecode processors with the integration framework so that named Spring Data, Spring
 * ORM and Spring Data REST classes are rewritten by a matching processor. preinit fetches the
 * shared Integration instance and this plugin's class loader once, then pairs each target class
 * name with a freshly built processor instance. checkDependencies reports whether the core
 * Repository interface can be found as a class resource. The remaining methods return fixed
 * identity and description values.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.integration.springdata.cbp.AbstractEntityManagerFactoryBeanCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.AbstractMappingContextCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.AbstractRepositoryConfigDefinitionParserCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.BasePathAwareHandlerMappingCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.BaseUriCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.ClassGeneratingEntityInstantiatorObjectInstantiatorClassGeneratorCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.ClassGeneratingPropertyAccessorFactoryPropertyAccessorClassGeneratorCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.ClassTypeInformationCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.CrudMethodMetadataPopulatingMethodInterceptorCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.CustomRepositoryImplementationDetectorCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.DelegatingFieldAccessorFactoryCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.JpaRepositoryExtensionCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.MappingMongoConverterParserCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.Neo4jMappingContextCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.PersistentEntitiesResourceMappingsCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoriesCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryBeanDefinitionBuilderCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryBeanDefinitionParserCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryBeanDefinitionRegistrarSupportCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryConfigurationDelegateCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryConfigurationSourceSupportCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryExporterCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryFactorySupportCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryInformationCacheKeyCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryResourceMappingsCBP;
import org.zeroturnaround.jrebel.integration.springdata.cbp.RepositoryRestMvcConfigurationCBP;

/**
 * Keeps no fields of its own; every value it hands out is either a constant or a newly constructed
 * processor.
 */
public class SpringDataPlugin implements Plugin {

  /**
   * referenced in ByteCode. Do not change without updating references in ASM
   * or Javassist modifications!
   */
  public static final String PRODUCT_PREFIX = "Spring-Data";

  /**
   * Each addIntegrationProcessor call below binds a fully qualified class name to the processor
   * that rewrites that class; the names are plain strings, so none of the Spring classes has to be
   * on this plugin's classpath for registration itself to succeed.
   */
  public void preinit() {
    Integration i = IntegrationFactory.getInstance();
    // This loader is passed as the first argument to most registrations; the Spring Data REST
    // entries further down omit it.
    ClassLoader cl = SpringDataPlugin.class.getClassLoader();

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.core.support.RepositoryFactorySupport",
        new RepositoryFactorySupportCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.support.Repositories",
        new RepositoriesCBP());

    // The $ marks a nested class: RepositoryInformationCacheKey is declared inside
    // RepositoryFactorySupport, and its binary name is what is matched here.
    i.addIntegrationProcessor(cl,
        "org.springframework.data.repository.core.support.RepositoryFactorySupport$RepositoryInformationCacheKey",
        new RepositoryInformationCacheKeyCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.AbstractRepositoryConfigDefinitionParser",
        new AbstractRepositoryConfigDefinitionParserCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.RepositoryBeanDefinitionParser",
        new RepositoryBeanDefinitionParserCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.RepositoryConfigurationSourceSupport",
        new RepositoryConfigurationSourceSupportCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.mapping.context.AbstractMappingContext",
        new AbstractMappingContextCBP());

    // Both generator registrations target nested classes, one inside the class-generating property
    // accessor factory and one inside the class-generating entity instantiator.
    i.addIntegrationProcessor(cl,
        "org.springframework.data.mapping.model.ClassGeneratingPropertyAccessorFactory$PropertyAccessorClassGenerator",
        new ClassGeneratingPropertyAccessorFactoryPropertyAccessorClassGeneratorCBP());

    i.addIntegrationProcessor(cl,
        "org.springframework.data.mapping.model.ClassGeneratingEntityInstantiator$ObjectInstantiatorClassGenerator",
        new ClassGeneratingEntityInstantiatorObjectInstantiatorClassGeneratorCBP());

    // One processor instance is registered under two names, so ClassTypeInformation is patched
    // whether it sits in the data.util package or the data.core package.
    i.addIntegrationProcessor(cl,
        new String[] { "org.springframework.data.util.ClassTypeInformation", "org.springframework.data.core.ClassTypeInformation" },
        new ClassTypeInformationCBP());

    // The Neo4j, MongoDB and JPA entries name classes from store-specific modules rather than the
    // core repository package that checkDependencies looks for.
    i.addIntegrationProcessor(cl, "org.springframework.data.neo4j.fieldaccess.DelegatingFieldAccessorFactory",
        new DelegatingFieldAccessorFactoryCBP());

    // This target belongs to Spring ORM, not Spring Data, yet it is registered here alongside the
    // rest.
    i.addIntegrationProcessor(cl, "org.springframework.orm.jpa.AbstractEntityManagerFactoryBean",
        new AbstractEntityManagerFactoryBeanCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.mongodb.config.MappingMongoConverterParser",
        new MappingMongoConverterParserCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.RepositoryBeanDefinitionRegistrarSupport",
        new RepositoryBeanDefinitionRegistrarSupportCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.RepositoryConfigurationDelegate",
        new RepositoryConfigurationDelegateCBP());

    // The six Spring Data REST registrations from here on pass no class loader and switch on
    // duplicate patching protection for their processors, unlike every earlier entry.
    i.addIntegrationProcessor("org.springframework.data.rest.repository.RepositoryExporter",
        new RepositoryExporterCBP()
          .withDuplicatePatchingProtection());

    i.addIntegrationProcessor("org.springframework.data.rest.core.mapping.RepositoryResourceMappings",
        new RepositoryResourceMappingsCBP()
          .withDuplicatePatchingProtection());

    i.addIntegrationProcessor("org.springframework.data.rest.core.mapping.PersistentEntitiesResourceMappings",
        new PersistentEntitiesResourceMappingsCBP()
          .withDuplicatePatchingProtection());

    i.addIntegrationProcessor("org.springframework.data.rest.webmvc.config.RepositoryRestMvcConfiguration",
        new RepositoryRestMvcConfigurationCBP()
          .withDuplicatePatchingProtection());

    // BasePathAwareHandlerMappingCBP adds a jrRefreshBasePath method that re-reads the base path
    // from the mapping's configuration and sets a refresh flag.
    i.addIntegrationProcessor("org.springframework.data.rest.webmvc.BasePathAwareHandlerMapping",
        new BasePathAwareHandlerMappingCBP()
          .withDuplicatePatchingProtection());

    // BaseUriCBP adds a setter that strips every trailing slash from the given URI before storing
    // it, so "/api//" becomes "/api".
    i.addIntegrationProcessor("org.springframework.data.rest.webmvc.BaseUri",
        new BaseUriCBP()
          .withDuplicatePatchingProtection());

    // Like the core entries, this one is registered with the plugin's class loader; it is the only
    // target taken from a cdi package.
    i.addIntegrationProcessor(cl, "org.springframework.data.jpa.repository.cdi.JpaRepositoryExtension",
        new JpaRepositoryExtensionCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.RepositoryBeanDefinitionBuilder",
        new RepositoryBeanDefinitionBuilderCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.repository.config.CustomRepositoryImplementationDetector",
        new CustomRepositoryImplementationDetectorCBP());

    i.addIntegrationProcessor(cl, "org.springframework.data.neo4j.core.mapping.Neo4jMappingContext",
        new Neo4jMappingContextCBP());

    // Another nested-class target, matched by its $ binary name inside
    // CrudMethodMetadataPostProcessor.
    i.addIntegrationProcessor(cl,
        "org.springframework.data.jpa.repository.support.CrudMethodMetadataPostProcessor$CrudMethodMetadataPopulatingMethodInterceptor",
        new CrudMethodMetadataPopulatingMethodInterceptorCBP());
  }

  /**
   * The presence test looks the name up through the resource source rather than through cl, which
   * this method does not use; it returns true only when that lookup yields a non-null result.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    return crs.getClassResource("org.springframework.data.repository.Repository") != null;
  }

  /**
   * Fixed identifier string, distinct from PRODUCT_PREFIX, which is the name the processors use
   * for their loggers.
   */
  public String getId() {
    return "spring_data_plugin";
  }

  public String getName() {
    return "Spring Data Plugin";
  }

  /**
   * The description is an HTML list-item fragment rather than plain text.
   */
  public String getDescription() {
    return "<li>Reloads Spring Data repositories and persistent entities.</li>";
  }

  /**
   * Author and website are both left null, so callers of these getters must accept a missing
   * value.
   */
  public String getAuthor() {
    return null;
  }

  public String getWebsite() {
    return null;
  }

}
