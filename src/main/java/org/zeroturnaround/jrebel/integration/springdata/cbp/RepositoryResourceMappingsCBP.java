/*
 * Rewrites the mappings class so that its caches can be rebuilt when the repositories change. It
 * opens the cache fields, on the superclass when the class itself lacks propertyCache. It records
 * the extra populateCache arguments in new fields and adds repopulateCaches(), which reloads a
 * JrRepositories instance and then replays populateCache with the recorded values. The class is
 * made a JrRepositoryResetter, with reset() and getClassesToCheck(), and gains
 * repositoriesChanged(). Constructors that call super create a RepositoryExporterResetter for the
 * instance.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import java.util.ArrayList;
import java.util.List;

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
import org.zeroturnaround.javarebel.spring.data.JrRepositories;
import org.zeroturnaround.javarebel.spring.data.JrRepositoryResetter;
import org.zeroturnaround.jrebel.integration.springdata.RepositoryExporterResetter;

public class RepositoryResourceMappingsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The added fields are declared with simple type names such as RelProvider, so their packages
    // must be imported into the pool first.
    cp.importPackage("java.util");
    cp.importPackage("org.springframework.hateoas");
    cp.importPackage("org.springframework.data.repository.support");
    cp.importPackage("org.springframework.data.rest.core.mapping");
    cp.importPackage("org.springframework.data.rest.core.config");
    cp.importPackage("org.zeroturnaround.javarebel");
    cp.importPackage("org.zeroturnaround.javarebel.integration.util");

    // Without a declared propertyCache, the superclass's cache fields are made public so the
    // injected code can reach them.
    if (!JavassistUtil.hasDeclaredField(ctClass, "propertyCache")) {
      setCachesPublic(ctClass.getSuperclass());
    }
    // This has to run before implementRepositoryResetter, because reset() calls repopulateCaches()
    // and Javassist resolves that call when it compiles reset().
    repopulateCaches(ctClass);
    implementRepositoryResetter(cp, ctClass);
    addGetClassesToCheck(cp, ctClass);
    implementCheckingNewRepositories(cp, ctClass);
    keepExporterReference(ctClass);
  }

  /**
   * Add a method that detects if the repositories have changed
   */
  private void implementCheckingNewRepositories(ClassPool cp, CtClass ctClass) throws CannotCompileException {
    // The method is synchronized on the same instance as reset(), so a change check never runs
    // while the caches are being rebuilt.
    ctClass.addMethod(CtNewMethod.make("public synchronized boolean repositoriesChanged() {" +
            "  if (repositories instanceof " + JrRepositories.class.getName() + ") {" +
            "    return ((" + JrRepositories.class.getName() + ")repositories).hasChanged();" +
            "  }" +
            "  return false;" +
            "}", ctClass));
  }

  /**
   * populateCache depends on multiple objects. Remember them so the cache can be repopulated later.
   */
  private void repopulateCaches(CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtMethod populateCache = ctClass.getDeclaredMethod("populateCache");
    CtClass[] parameterTypes = populateCache.getParameterTypes();
    int paramCount = parameterTypes.length;
    List<String> argumentNames = new ArrayList<String>();
    // The first parameter is replayed from an existing field, entities or repositories, depending
    // on its type. For example, populateCache(Repositories, RelProvider) yields the arguments
    // [repositories, jrRelProvider].
    boolean firstArgumentIsEntities = "org.springframework.data.mapping.context.PersistentEntities".equals(parameterTypes[0].getName());
    String firstArgumentName = firstArgumentIsEntities ? "entities" : "repositories";
    argumentNames.add(firstArgumentName);
    // Only parameters of the three listed types are captured; any other parameter is left out of
    // the rebuilt call.
    if (paramCount > 1) {
      for (int i = 1; i < paramCount; i++) {
        CtClass parameterType = parameterTypes[i];
        if ("org.springframework.hateoas.RelProvider".equals(parameterType.getName()) ||
                "org.springframework.data.rest.core.mapping.RepositoryDetectionStrategy".equals(parameterType.getName()) ||
                "org.springframework.data.rest.core.config.RepositoryRestConfiguration".equals(parameterType.getName())) {
          // For example, RelProvider gives a field named jrRelProvider.
          String fieldName = "jr" + parameterType.getSimpleName();
          // store the argument passed to populateCache in a field for later reuse
          ctClass.addField(CtField.make("private volatile " + parameterType.getSimpleName() + " " + fieldName + " = null;", ctClass));
          // Javassist numbers parameters from $1, so parameter i is $(i+1). The value is stored on
          // every populateCache call, so the most recent argument is the one replayed.
          populateCache.insertBefore(fieldName + " = $" + (i + 1) + ";");
          argumentNames.add(fieldName);
        }
      }
    }
    // recreate the original following arguments
    String body = "populateCache(" + join(argumentNames) + ");";
    // reload() refreshes the JrRepositories instance before populateCache reads it again. For the
    // earlier example, the body ends with populateCache(repositories,jrRelProvider);.
    ctClass.addMethod(CtMethod.make("private void repopulateCaches() { " +
            "  if (repositories instanceof " + JrRepositories.class.getName() + ") {" +
            "    " + JrRepositories.class.getName() + " _reps = (" + JrRepositories.class.getName() + ")repositories;" +
            "    _reps.reload();" +
            "  } " +
            " " + body + " }", ctClass));
  }

  private void keepExporterReference(CtClass ctClass) throws CannotCompileException {
    ctClass.addField(CtField.make("private final " + RepositoryExporterResetter.class.getName() + " __jr_repoResetter;", ctClass));
    for (CtConstructor constructor : ctClass.getDeclaredConstructors()) {
      // Constructors that delegate with this(...) are skipped, so each instance creates the
      // resetter once, in the constructor that reaches super.
      if (constructor.callsSuper()) {
        constructor.insertAfter("__jr_repoResetter = new " + RepositoryExporterResetter.class.getName() + "(this);");
      }
    }
  }

  /**
   * Implement JrRepositoryResetter so the caches can be reset
   */
  private void implementRepositoryResetter(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    // reset() clears cache, searchCache and propertyCache, then refills them through
    // repopulateCaches().
    ctClass.addInterface(cp.get(JrRepositoryResetter.class.getName()));
    ctClass.addMethod(CtNewMethod.make("public synchronized void reset() {" +
            "  this.cache.clear();" +
            "  this.searchCache.clear();" +
            "  this.propertyCache.clear();" +
            "  this.repopulateCaches();" +
            "}", ctClass));
  }

  /**
   * Adds the getClassesToCheck() of JrRepositoryResetter: the repository interfaces that the
   * class's repositories field knows. getRepositoryInformationFor returns an Optional in newer
   * Spring Data versions.
   */
  public static void addGetClassesToCheck(ClassPool cp, CtClass ctClass) throws NotFoundException, CannotCompileException {
    CtClass repositories = cp.get("org.springframework.data.repository.support.Repositories");
    // The return type decides whether the generated lookup unwraps the result with orElse(null).
    boolean optional = "java.util.Optional".equals(repositories.getDeclaredMethod("getRepositoryInformationFor").getReturnType().getName());
    // Each element of repositories is cast to Class and looked up. Lookups that give no
    // information are skipped, so the list holds only the repository interfaces that were found.
    ctClass.addMethod(CtNewMethod.make("public java.util.Collection getClassesToCheck() {" +
            "  java.util.List _classes = new java.util.ArrayList();" +
            "  for (java.util.Iterator _it = repositories.iterator(); _it.hasNext();) {" +
            "    org.springframework.data.repository.core.RepositoryInformation _info = (org.springframework.data.repository.core.RepositoryInformation)" +
            "        repositories.getRepositoryInformationFor((Class) _it.next())" + (optional ? ".orElse(null)" : "") + ";" +
            "    if (_info != null) {" +
            "      _classes.add(_info.getRepositoryInterface());" +
            "    }" +
            "  }" +
            "  return _classes;" +
            "}", ctClass));
  }

  /**
   * Set the relevant caches to public
   */
  public static void setCachesPublic(CtClass ctClass) throws NotFoundException {
    // These four fields are opened so that code injected into a subclass can use them.
    JavassistUtil.makeFieldPublic(ctClass, "cache");
    JavassistUtil.makeFieldPublic(ctClass, "mappingCache");
    JavassistUtil.makeFieldPublic(ctClass, "propertyCache");
    JavassistUtil.makeFieldPublic(ctClass, "entities");
  }

  /**
   * Joins the names with commas and no spaces, for example "repositories,jrRelProvider".
   */
  private String join(List<String> argumentNames) {
    StringBuilder sb = new StringBuilder();
    for (String argumentName : argumentNames) {
      // A comma is added only after the first name, so there is no leading separator.
      if (sb.length() > 0) sb.append(',');
      sb.append(argumentName);
    }
    return sb.toString();
  }
}
