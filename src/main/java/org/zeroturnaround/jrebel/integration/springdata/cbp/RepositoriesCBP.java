/*
 * Turns Spring Data's repository registry into a reloadable JrRepositories. Without the Spring
 * core plugin nothing changes. Otherwise four fields lose final, a logger, a reloader field and a
 * volatile change flag are added, and a beanFactory field is added when missing. The
 * ListableBeanFactory constructor is copied into loadRepositories and rewritten to call it, store
 * the factory, and register the instance as a bean event listener. beansMayHaveChanged sets the
 * flag when a Repository subtype changes, and hasChanged and reload read and clear it.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.springframework.beans.JrBeanReloader;
import org.springframework.beans.JrDefaultListableBeanFactory;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.context.ApplicationContext;
import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;
import org.zeroturnaround.javarebel.spring.data.JrRepositories;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

public class RepositoriesCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * Set during process and read when the constructor and reload bodies are generated, so it must
   * be assigned before createMethodFromConstructor and implementJrRepositories run.
   */
  private boolean beanFactoryOptional;

  public void process(ClassPool cp, ClassLoader classLoader, CtClass ctClass) throws Exception {
    if (!SpringPluginDetector.hasSpringCorePlugin()) {
      return;
    }

    cp.importPackage("java.util");
    cp.importPackage("org.springframework.beans");
    cp.importPackage("org.springframework.beans.factory");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.spring.beans");


    // loadRepositories is a copy of the constructor body, so any of these fields it assigns must
    // be non-final for assignment outside a constructor to work.
    JavassistUtil.removeFinalModifer(ctClass, "domainTypeMapping");
    JavassistUtil.removeFinalModifer(ctClass, "beanFactory");
    JavassistUtil.removeFinalModifer(ctClass, "repositoryBeanNames");
    JavassistUtil.removeFinalModifer(ctClass, "repositoryFactoryInfos");

    ctClass.addField(
      CtField.make("private final static Logger jrLogger = LoggerFactory.getLogger(\"Spring-Data\");"
        , ctClass));
    // Stays null until registerToJrBeanFactory finds a reloader. While it is null, hasChanged
    // returns false and reload only clears the flag.
    ctClass.addField(
        CtField.make("private " + JrBeanReloader.class.getName() + " reloader = null;"
          , ctClass));
    // Written by beansMayHaveChanged, and read and reset by hasChanged and reload. volatile makes
    // a write visible to a later read on any thread.
    ctClass.addField(
          CtField.make("private volatile boolean _hasChanged = false;"
            , ctClass));

    ctClass.addInterface(cp.get(JrRepositories.class.getName()));


    // Must run before isBeanFactoryOptional, whose getDeclaredField would throw NotFoundException
    // for a missing field. An added field is a plain BeanFactory, so the optional flag is then
    // false.
    addBeanFactoryFieldIfNotPresent(ctClass);

    beanFactoryOptional = isBeanFactoryOptional(ctClass);

    addBeanEventListener(ctClass, cp);
    createMethodFromConstructor(ctClass, cp);
    implementJrRepositories(ctClass);
  }

  private void addBeanEventListener(CtClass ctClass, ClassPool cp) throws CannotCompileException, NotFoundException {
    ctClass.addInterface(cp.get(JrBeanEventListener.class.getName()));
    // Once _hasChanged is set, later events return at once, and a null class set is ignored.
    // Example: for an event with Foo and FooRepository, where only FooRepository extends
    // Repository, the method logs once and sets the flag.
    ctClass.addMethod(CtMethod.make(""
      + "public void beansMayHaveChanged(BeanChangeEvent event) {"
      + "  Set classes = event.classes;"
      + "  if (classes == null || _hasChanged) {"
      + "    return;"
      + "  }"
      + "  Iterator it = classes.iterator();"
      + "  while (it.hasNext()) {"
      + "    Class candidate = (Class)it.next();"
      + "    if (org.springframework.data.repository.Repository.class.isAssignableFrom(candidate)) {"
      + "      jrLogger.info(\"Marking '{}' as changed because of '{}' is changed.\", new Object[] { $0, candidate} );"
      + "      _hasChanged = true;"
      + "    }"
      + "   }"
      + "}"
      , ctClass));
  }

  private void addBeanFactoryFieldIfNotPresent(CtClass ctClass) throws CannotCompileException {
    if (!JavassistUtil.hasDeclaredField(ctClass, "beanFactory")) {
      
      ctClass.addField(
        CtField.make("private final org.springframework.beans.factory.BeanFactory beanFactory;", ctClass));
    }
  }

  private void createMethodFromConstructor(CtClass ctClass, ClassPool cp) throws NotFoundException, CannotCompileException {
    // Only the single-argument ListableBeanFactory constructor is handled. A class without it
    // makes getDeclaredConstructor throw NotFoundException, and processing fails.
    CtConstructor constructor = ctClass.getDeclaredConstructor(new CtClass[]{cp.get("org.springframework.beans.factory.ListableBeanFactory")});
    // Taken before setBody below, so loadRepositories keeps the original constructor logic and the
    // new constructor can delegate to it.
    CtMethod method = constructor.toMethod("loadRepositories", ctClass);
    ctClass.addMethod(method);

    // If getReloader returns null, the instance is not registered and the reloader field stays
    // null.
    ctClass.addMethod(CtMethod.make(
      "private void registerToJrBeanFactory(" + JrDefaultListableBeanFactory.class.getName() + " candidate) {"
      + "  reloader = candidate.getReloader();"
      + "  if (reloader != null) {"
      + "    jrLogger.info(\"Register beanEventListener '{}' to beanFactory '{}' \", new Object[]{ $0, candidate });"
      + "    reloader.addSpringBeanEventListener($0);"
      + "  }"
      + "}", ctClass));
    // loadRepositories runs before beanFactory is assigned, and the listener is registered only
    // after that. When $1 is not a JrDefaultListableBeanFactory but an ApplicationContext whose
    // autowire-capable factory is one, that factory is used. Any other argument registers nothing,
    // so the reloader field stays null.
    constructor.setBody("{"
      + "  loadRepositories($1);"
      + "  " + (beanFactoryOptional ? "beanFactory = Optional.of($1);" : "beanFactory = $1;")
      + "  if ($1 instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {"
      + "    registerToJrBeanFactory((" + JrDefaultListableBeanFactory.class.getName() + ")$1);"
      + "  } else {"
      + "    if ($1 instanceof " + ApplicationContext.class.getName() + ") {"
      + "      " + BeanFactory.class.getName() + " bf = ((" + ApplicationContext.class.getName() + ")$1).getAutowireCapableBeanFactory();"
      + "      if (bf instanceof " + JrDefaultListableBeanFactory.class.getName() + ") {"
      + "        registerToJrBeanFactory((" + JrDefaultListableBeanFactory.class.getName() + ")bf);"
      + "      }"
      + "    }"
      + "  }"
      + "}"
    );
  }

  private void implementJrRepositories(CtClass ctClass) throws CannotCompileException {
    // All three conditions must hold: a reloader was found, it is not destroyed, and a change was
    // reported since the last reload.
    ctClass.addMethod(CtNewMethod.make(""
      + "public boolean hasChanged() {"
      + "  return reloader != null && !reloader.isDestroyed() && _hasChanged;"
      + "}"
      , ctClass));
    // reload clears either map only when the class declares it, so the generated source compiles
    // even when one of the fields is absent.
    boolean hasRepositories = JavassistUtil.hasDeclaredField(ctClass, "repositories");
    boolean hasDomainClassToBeanName = JavassistUtil.hasDeclaredField(ctClass, "domainClassToBeanName");
    
    // The maps are cleared, then loadRepositories runs again with the stored factory, with an
    // Optional unwrapped by orElse(null). _hasChanged is reset first, so a change reported while
    // loading is kept, and even when no live reloader exists.
    ctClass.addMethod(CtNewMethod.make(""
      + "public void reload() {" 
      + "  _hasChanged = false;"
      + "   if (reloader != null && !reloader.isDestroyed()) {  "
      + (hasRepositories ? " this.repositories.clear();" : "")
      + "  " 
      + (hasDomainClassToBeanName ? " domainClassToBeanName.clear();" : "")
      + "    jrLogger.info(\"Reloading repositories '{}' from beanFactory '{}'\", new Object[] { $0, beanFactory });"
      + "    loadRepositories((org.springframework.beans.factory.ListableBeanFactory)" + (beanFactoryOptional ? "beanFactory.orElse(null)" : "beanFactory") + ");"
      + "  }"
      + "}"
      , ctClass));
  }

  /**
   * Decides whether the constructor wraps the factory in Optional.of and whether reload unwraps it
   * with orElse(null).
   */
  private boolean isBeanFactoryOptional(CtClass ctClass) throws NotFoundException {
    return ctClass.getDeclaredField("beanFactory").getType().getName().equals("java.util.Optional");
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringCorePlugin());
  }
}
