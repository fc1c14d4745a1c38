/*
 * Hooks repository registration in the annotation-driven registrar so that each scan is recorded
 * with AnnotationBeanDefinitionManager and can be replayed later. process chooses one of two
 * patches depending on whether RepositoryConfigurationDelegate can be found in the class pool.
 * With the delegate, the registerRepositoriesIn call inside registerBeanDefinitions is wrapped,
 * and the delegate class gets the JrRepositoryConfigurationDelegate interface. Without it, the
 * registrar itself gets that interface plus a jr_registerRepositoriesIn method that rebuilds
 * repository definitions, and the getRepositoryConfigurations call is wrapped instead. In both
 * branches the wrapped call runs between enterScanner and exitScanner, and the caching policy keys
 * on the presence of the delegate class, which is what selects the branch.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;

/**
 * Registers repository scans so that repositories can be registered again when rescanning.
 */
public class RepositoryBeanDefinitionRegistrarSupportCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Whether this class is in the pool both selects the patch in process and forms the cache key.
   */
  private static final String REPOSITORY_CONFIGURATION_DELEGATE_CLASS = "org.springframework.data.repository.config.RepositoryConfigurationDelegate";
  private static final Logger log = LoggerFactory.getInstance().productPrefix("SpringData");

  @Override
  public void process(ClassPool cp, ClassLoader cl, final CtClass ctClass) throws Exception {
    // These imports let the source strings below use short names for Spring Data config and
    // bean-support types.
    cp.importPackage("org.springframework.data.repository.config");
    cp.importPackage("org.springframework.beans.factory.support");
    
    // getOrNull returns null instead of throwing when the class is absent, which is the test for
    // choosing a branch.
    final CtClass configDelegateClass = cp.getOrNull(REPOSITORY_CONFIGURATION_DELEGATE_CLASS);
    if (configDelegateClass != null) {
      patchWithRepositoryConfigurationDelegate(cp, ctClass, configDelegateClass);
    } else {
      patchWithoutRepositoryConfigurationDelegate(cp, ctClass);
    }
  }

  @SuppressWarnings("rawtypes")
  private void patchWithoutRepositoryConfigurationDelegate(ClassPool cp, final CtClass ctClass) throws NotFoundException, CannotCompileException {
    try {
      // Class.forName is the first step, so if the Spring integration classes are missing, nothing
      // is added and the catch below only prints a notice.
      ctClass.addInterface(cp.get(Class.forName("org.zeroturnaround.javarebel.integration.spring.context.annotations.JrRepositoryConfigurationDelegate").getName()));
      // For each repository configuration the extension reports, the method builds a bean
      // definition, lets the extension post-process it, names it with RepositoryBeanNameGenerator,
      // and registers it in the given registry. extensionArg and additional are cast, so arguments
      // of other types throw ClassCastException at call time. The body reads the registrar's
      // beanClassLoader and resourceLoader fields by name; if either is missing, compilation fails
      // and the error is only logged.
      ctClass.addMethod(CtMethod.make( "public void jr_registerRepositoriesIn(BeanDefinitionRegistry registry, Object extensionArg, Object additional) {" +
        		                       "  RepositoryBeanNameGenerator generator = new RepositoryBeanNameGenerator();" +
        		                       "  generator.setBeanClassLoader(this.beanClassLoader);" +
        		                       "  RepositoryConfigurationExtension extension = (RepositoryConfigurationExtension) extensionArg;" +
        		                       "  AnnotationRepositoryConfigurationSource configuration = (AnnotationRepositoryConfigurationSource) additional;" +
        		                       "  for (java.util.Iterator it = extension.getRepositoryConfigurations(configuration, this.resourceLoader).iterator(); it.hasNext(); ) {" +
        		                       "    RepositoryConfiguration repositoryConfiguration = (RepositoryConfiguration) it.next();" +
        		                       "    RepositoryBeanDefinitionBuilder builder = new RepositoryBeanDefinitionBuilder(repositoryConfiguration, extension);" +
        		                       "    BeanDefinitionBuilder definitionBuilder = builder.build(registry, this.resourceLoader);" +
        		                       "" +
        		                       "    extension.postProcess(definitionBuilder, configuration);" +
        		                       "    String beanName = generator.generateBeanName(definitionBuilder.getBeanDefinition(), registry);" +
        		                       "    registry.registerBeanDefinition(beanName, definitionBuilder.getBeanDefinition());" +
        		                       "  }" +
        		                       "}", 
        		                       ctClass));
        		
      final Class<?> annotationBeanDefinitionManager = Class.forName("org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager");
      // The method is looked up by name only; if it is absent, NotFoundException is not caught
      // here and leaves process.
      final CtMethod registerBeanDefinitions = ctClass.getDeclaredMethod("registerBeanDefinitions");
      registerBeanDefinitions.instrument(new ExprEditor() {

        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("getRepositoryConfigurations".equals(m.getMethodName())) {
            // $0 is the extension on which getRepositoryConfigurations is called, while registry
            // and configuration are named directly and must resolve inside registerBeanDefinitions
            // for the replacement to compile. The scan is recorded before entering the scanner,
            // and the finally ensures exitScanner runs even when the lookup throws.
            m.replace(
                      annotationBeanDefinitionManager.getName() + ".registerRepositoryScan(this, $0, registry, configuration);" +
                      annotationBeanDefinitionManager.getName() + ".enterScanner(registry);" +
                      "try {" +
                      "  $_ = $proceed($$);" +
                      "}" +
                      "finally {" +
                      annotationBeanDefinitionManager.getName() + ".exitScanner();" +
                      "}");
          }
        }

      });
    } catch (CannotCompileException e) {
      // Compilation errors are logged rather than rethrown, so the class still loads.
      log.error(e);
    } catch (ClassNotFoundException e) {
      // This is reached when an integration class is missing; registration then proceeds without
      // recording scans.
      log.echo("Spring Data plugin is enabled, while Spring plugin is not. Classpath scanning for new repositories is disabled.");
    }
  }

  /**
   * The edit changes configDelegateClass as well as the registrar, because the delegate's
   * registerRepositoriesIn is what gets replayed.
   */
  private void patchWithRepositoryConfigurationDelegate(final ClassPool cp, final CtClass ctClass, final CtClass configDelegateClass) throws CannotCompileException, NotFoundException {
    /*
     * Add annotation support. Check also if we support this version of SpringData.
     */
    CtMethod registerBeanDefinitions = JavassistUtil.getDeclaredMethod(
        ctClass,
        "registerBeanDefinitions",
        new String[] {"org.springframework.core.type.AnnotationMetadata", "org.springframework.beans.factory.support.BeanDefinitionRegistry", "org.springframework.beans.factory.support.BeanNameGenerator"}
    );
    if (registerBeanDefinitions == null) {
      // fall back to the variant without a BeanNameGenerator
      registerBeanDefinitions = ctClass.getDeclaredMethod(
          "registerBeanDefinitions",
          cp.get(new String[] {"org.springframework.core.type.AnnotationMetadata", "org.springframework.beans.factory.support.BeanDefinitionRegistry"})
      );
    }
    registerBeanDefinitions.instrument(new ExprEditor() {

      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Within this call, $0 is the delegate, $1 the registry and $2 the extension, which
        // matches the registerRepositoriesIn(registry, extension) call made by the delegate's
        // jr_registerRepositoriesIn.
        if ("registerRepositoriesIn".equals(m.getMethodName())) {
          try {
            // The interface is added only once a registerRepositoriesIn call site has been found.
            configDelegateClass.addInterface( 
                cp.get( Class.forName("org.zeroturnaround.javarebel.integration.spring.context.annotations.JrRepositoryConfigurationDelegate").getName() ) 
            );
                
            Class<?> annotationBeanDefinitionManager = Class.forName("org.zeroturnaround.javarebel.integration.spring.context.annotations.AnnotationBeanDefinitionManager");
            // The last argument to registerRepositoryScan is null here, unlike the other branch,
            // which passes the configuration source. exitScanner sits in a finally block so that
            // an exception from registration cannot leave the scanner entered.
            m.replace(
                annotationBeanDefinitionManager.getName() + ".registerRepositoryScan($0, $2, $1, null);" +
                annotationBeanDefinitionManager.getName() + ".enterScanner($1);" +
                "try {" +
                "  $_ = $proceed($$);" +
                "}" +
                "finally {" +
                annotationBeanDefinitionManager.getName() + ".exitScanner();" +
                "}");
          } catch (ClassNotFoundException e) {
            // Either failure leaves the call unwrapped, so registration still runs but no scan is
            // recorded.
            log.echo("Spring Data plugin is enabled, while Spring plugin is not. Classpath scanning for new repositories is disabled.");
          } catch (NotFoundException e) {
            log.echo("Spring Data plugin is enabled, while Spring plugin is not. Classpath scanning for new repositories is disabled.");
          }
        }
      }

    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key is the presence of the delegate class, the same test that chooses the branch
    // in process.
    return CachingPolicy.keyOnClasses(cp, new String[] {REPOSITORY_CONFIGURATION_DELEGATE_CLASS});
  }
}
