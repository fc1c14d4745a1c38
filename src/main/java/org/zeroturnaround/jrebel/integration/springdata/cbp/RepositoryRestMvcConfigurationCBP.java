/*
 * Rewrites the Spring Data REST MVC configuration class as it loads, so that changed
 * RepositoryRestConfigurer beans can be re-applied while the application runs. Inside
 * repositoryRestConfiguration the woven code records the configuration and CORS registry handed to
 * the configurers. Inside restHandlerMapping it collects the handler mappings that are created.
 * Constructors whose first parameter is an ApplicationContext try to register the instance with
 * the bean reloader. When a changed class is a configurer, jrReconfigure re-runs every configurer
 * and then pushes the resulting base path into the BaseUri bean and into each collected mapping.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.data.JrBasePathAwareHandlerMapping;
import org.zeroturnaround.javarebel.spring.data.JrBaseUri;
import org.zeroturnaround.jrebel.integration.springdata.SpringDataPlugin;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

public class RepositoryRestMvcConfigurationCBP extends CacheAwareJavassistClassBytecodeProcessor {
  /**
   * Fully qualified names, because they are spliced into Javassist source strings compiled against
   * the target class's pool.
   */
  private static final String CONFIGURER = "org.springframework.data.rest.webmvc.config.RepositoryRestConfigurer";
  private static final String CONFIGURER_DELEGATE = "org.springframework.data.rest.webmvc.config.RepositoryRestConfigurerDelegate";
  private static final String CONFIGURE_METHOD = "configureRepositoryRestConfiguration";

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    if (!SpringPluginDetector.hasSpringCorePlugin()) {
      return;
    }

    // The captured $1 and $2 only line up with config and CORS registry in the two-argument
    // signature, so without it nothing is woven and the class loads unchanged.
    if (!hasTwoArgConfigureMethod(cp)) {
      LoggerFactory.getLogger(SpringDataPlugin.PRODUCT_PREFIX).info(
          "RepositoryRestConfigurer#{}(config, cors) not found, reloading of the REST configuration is disabled.", CONFIGURE_METHOD);
      return;
    }

    // These imports let the woven snippets use short names such as List, Logger, BeanChangeEvent
    // and RepositoryRestConfiguration.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");
    cp.importPackage("org.springframework.data.rest.core.config");

    ctClass.addField(CtField.make("private final static Logger jrLogger = LoggerFactory.getLogger(\"Spring-Data\");", ctClass));
    // Volatile, since they are written while the configuration bean is built and read later when a
    // reload event arrives. Both stay null until repositoryRestConfiguration has run.
    ctClass.addField(CtField.make("private volatile RepositoryRestConfiguration __jrRestConfig = null;", ctClass));
    ctClass
        .addField(CtField.make("private volatile org.springframework.web.servlet.config.annotation.CorsRegistry __jrCorsRegistry = null;", ctClass));
    // A synchronized list, because mappings are added during bean creation and iterated during
    // reloads. The iteration locks on this same list object.
    ctClass.addField(CtField.make("private final List __jrHandlerMappings = Collections.synchronizedList(new ArrayList());", ctClass));

    // Order matters because Javassist compiles each snippet against the class as it stands.
    // beansMayHaveChanged calls jrReconfigure, so that method must exist first. The listener
    // interface is also added before the registration code passes $0 on.
    captureConfiguration(ctClass);
    captureHandlerMappings(ctClass);
    implementReconfigure(ctClass);
    implementBeanEventListener(cp, ctClass);
    registerAsBeanEventListener(ctClass);
  }

  private void captureConfiguration(CtClass ctClass) throws NotFoundException, CannotCompileException {
    // Throws NotFoundException if the class lacks this method, which aborts process after the
    // fields were already added.
    CtMethod repositoryRestConfiguration = ctClass.getDeclaredMethod("repositoryRestConfiguration");

    // remember the configuration and CORS registry handed to the configurers so they can be re-applied later
    repositoryRestConfiguration.instrument(new JavassistUtil.MethodCallReplaceEditor(CONFIGURE_METHOD,
      ""
          + "{"
          + "  __jrRestConfig = $1;"
          + "  __jrCorsRegistry = $2;"
          + "  $proceed($$);"
          + "}"
    ));
  }

  /**
   * The contains check keeps a mapping from being stored twice if restHandlerMapping runs more
   * than once. Objects of other types are ignored.
   */
  private void captureHandlerMappings(CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addMethod(CtNewMethod.make(""
        + "private void __jrCaptureHandlerMapping(Object mapping) {"
        + "  if (mapping instanceof " + JrBasePathAwareHandlerMapping.class.getName() + " && !__jrHandlerMappings.contains(mapping)) {"
        + "    __jrHandlerMappings.add(mapping);"
        + "  }"
        + "}",
        ctClass));

    // we have to collect all the handler mappings
    CtMethod restHandlerMapping = ctClass.getDeclaredMethod("restHandlerMapping");
    // In a call replacement $0 is the call's target. Capturing it after $proceed stores the
    // mapping only once afterPropertiesSet has completed normally.
    restHandlerMapping.instrument(new JavassistUtil.MethodCallReplaceEditor("afterPropertiesSet",
      ""
          + "{"
          + "  $proceed($$);"
          + "  __jrCaptureHandlerMapping($0);"
          + "}"
    ));
  }

  private void implementReconfigure(CtClass ctClass) throws CannotCompileException {
    // Reads the target's existing baseUri field through get(). Failures are logged rather than
    // thrown, so one bad refresh does not stop the handler mappings from being refreshed next.
    ctClass.addMethod(CtNewMethod.make(""
        + "private void __jrRefreshBaseUri() {"
        + "  try {"
        + "    Object _baseUri = baseUri.get();"
        + "    if (_baseUri instanceof " + JrBaseUri.class.getName() + ") {"
        + "      ((" + JrBaseUri.class.getName() + ") _baseUri).jrSetBaseUri(__jrRestConfig.getBasePath());"
        + "    }"
        + "  } catch (Exception e) {"
        + "    jrLogger.error(\"Failed to refresh the BaseUri bean\", e);"
        + "  }"
        + "}",
        ctClass));

    ctClass.addMethod(CtNewMethod.make(""
        + "private void __jrRefreshHandlerMappings() {"
        + "  synchronized (__jrHandlerMappings) {"
        + "    for (Iterator _it = __jrHandlerMappings.iterator(); _it.hasNext(); ) {"
        + "      ((" + JrBasePathAwareHandlerMapping.class.getName() + ") _it.next()).jrRefreshBasePath();"
        + "    }"
        + "  }"
        + "}",
        ctClass));

    // Does nothing until both values have been captured. Configurers are collected in the order
    // given by orderedStream and re-applied to the same live configuration and registry objects. A
    // setting from an earlier run stays in place unless some configurer overwrites it. The base
    // URI and mappings are refreshed afterwards because they read the updated base path.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void jrReconfigure() {"
        + "  if (__jrRestConfig == null || __jrCorsRegistry == null) {"
        + "    return;"
        + "  }"
        + "  List _configurers = new ArrayList();"
        + "  Iterator _it = applicationContext.getBeanProvider(" + CONFIGURER + ".class).orderedStream().iterator();"
        + "  while (_it.hasNext()) {"
        + "    _configurers.add(_it.next());"
        + "  }"
        + "  new " + CONFIGURER_DELEGATE + "(_configurers).configureRepositoryRestConfiguration(__jrRestConfig, __jrCorsRegistry);"
        + "  jrLogger.info(\"Re-applied {} RepositoryRestConfigurer(s), base path is now '{}'\", new Object[] {"
        + "      Integer.valueOf(_configurers.size()), __jrRestConfig.getBasePath() });"
        + "  __jrRefreshBaseUri();"
        + "  __jrRefreshHandlerMappings();"
        + "}",
        ctClass));
  }

  private void implementBeanEventListener(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // A null class set is ignored. The loop returns at the first configurer subtype, so an event
    // naming FooService and two changed configurers triggers jrReconfigure exactly once.
    ctClass.addMethod(CtNewMethod.make(""
        + "public void beansMayHaveChanged(BeanChangeEvent event) {"
        + "  Set _classes = event.classes;"
        + "  if (_classes == null) {"
        + "    return;"
        + "  }"
        + "  for (Iterator _it = _classes.iterator(); _it.hasNext(); ) {"
        + "    Class _candidate = (Class) _it.next();"
        + "    if (" + CONFIGURER + ".class.isAssignableFrom(_candidate)) {"
        + "      jrLogger.info(\"Reconfiguring Spring Data REST because '{}' changed.\", _candidate);"
        + "      jrReconfigure();"
        + "      return;"
        + "    }"
        + "  }"
        + "}",
        ctClass));
  }

  private void registerAsBeanEventListener(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // Any exception is logged. Registration is skipped when the bean factory is not the reloading
    // variant or has no reloader, and then changes never trigger a reconfigure.
    ctClass.addMethod(CtNewMethod.make(
        "private void __jrRegisterBeanEventListener(" + ApplicationContext.class.getName() + " context) {"
        + "  try {"
        + "    Object _beanFactory = context.getAutowireCapableBeanFactory();"
        + "    if (_beanFactory instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {"
        + "      " + JrBeanReloader.class.getName() + " _reloader = ((" + JrDefaultListableBeanFactory.class.getName() + ") _beanFactory).getReloader();"
        + "      if (_reloader != null) {"
        + "        _reloader.addSpringBeanEventListener($0);"
        + "      }"
        + "    }"
        + "  } catch (Exception e) {"
        + "    jrLogger.error(\"Failed to listen for RepositoryRestConfigurer changes\", e);"
        + "  }"
        + "}",
        ctClass
    ));

    // Only constructors whose first parameter is an ApplicationContext subtype get the hook, and
    // $1 is that context. insertAfter runs the call on normal exit, after the field initialisers
    // have run.
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      if (!takesApplicationContextFirst(constructor)) {
        continue;
      }

      constructor.insertAfter("__jrRegisterBeanEventListener($1);");
    }
  }

  private static boolean takesApplicationContextFirst(CtConstructor constructor) {
    try {
      CtClass[] parameterTypes = constructor.getParameterTypes();
      // subtypeOf also accepts ApplicationContext itself, so a constructor declared with exactly
      // that type qualifies.
      return parameterTypes.length > 0 && parameterTypes[0].subtypeOf(constructor.getDeclaringClass().getClassPool().get(ApplicationContext.class.getName()));
    } catch (NotFoundException e) {
      // Types that cannot be resolved in the pool make the constructor ineligible instead of
      // failing the whole transformation.
      return false;
    }
  }

  private static boolean hasTwoArgConfigureMethod(ClassPool cp) {
    // Looks the method up on the configurer interface by its exact parameter types, so a
    // one-argument overload alone does not count.
    return JavassistUtil.hasDeclaredMethod(cp, CONFIGURER, CONFIGURE_METHOD, new String[] {
        "org.springframework.data.rest.core.config.RepositoryRestConfiguration",
        "org.springframework.web.servlet.config.annotation.CorsRegistry"
    });
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The cache key holds the same two conditions that decide whether process transforms anything,
    // so cached bytecode is reused only when both flags match.
    return CachingPolicy.keyOnFlags(
        SpringPluginDetector.hasSpringCorePlugin(),
        hasTwoArgConfigureMethod(cp)
    );
  }
}
