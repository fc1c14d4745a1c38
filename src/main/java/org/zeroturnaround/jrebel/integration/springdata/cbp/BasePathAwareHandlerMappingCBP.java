/*
 * Rewrites the Spring Data REST base-path-aware handler mapping so that its base path can be
 * re-applied at runtime. process changes nothing unless the Spring core plugin is detected and the
 * class declares a configuration field. Otherwise it adds a volatile __refresh flag to
 * AbstractHandlerMapping when that class is in the pool, makes the target implement
 * JrBasePathAwareHandlerMapping, and adds a static logger and a jrRefreshBasePath method. That
 * method reads the base path from configuration, applies it through the snippet applyBasePath
 * chooses, logs the change and sets __refresh. getCachingPolicy keys cached results on the two
 * outside conditions that steer the rewrite.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.data.JrBasePathAwareHandlerMapping;
import org.zeroturnaround.jrebel.integration.springdata.BasePathPrefixes;
import org.zeroturnaround.jrebel.integration.springdata.SpringDataPlugin;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * This class <b>must not be referenced from bytecode</b>, it rewrites other classes bytecode!
 */
public class BasePathAwareHandlerMappingCBP extends CacheAwareJavassistClassBytecodeProcessor {

  /**
   * AbstractHandlerMapping gains the __refresh field, while RequestMappingHandlerMapping is only
   * inspected for a setPathPrefixes method.
   */
  private static final String ABSTRACT_HANDLER_MAPPING = "org.springframework.web.servlet.handler.AbstractHandlerMapping";
  private static final String REQUEST_MAPPING_HANDLER_MAPPING = "org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping";

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // do not need to modify anything if there is no integration
    if (!SpringPluginDetector.hasSpringCorePlugin()) {
      return;
    }
    
    // Versions without the configuration field are left untouched, because the generated method
    // reads this.configuration and would not compile against them.
    if (!JavassistUtil.hasDeclaredField(ctClass, "configuration")) {
      LoggerFactory.getLogger(SpringDataPlugin.PRODUCT_PREFIX).info(
          "{} has no 'configuration' field, base path reloading is not supported for this version.",
          ctClass.getName());
      return;
    }

    // Importing the package lets the generated source below refer to Logger and LoggerFactory by
    // their simple names.
    cp.importPackage("org.zeroturnaround.javarebel");
    // The flag must exist on the superclass before jrRefreshBasePath is compiled, since the
    // generated body assigns __refresh.
    addRefreshFlagStub(cp);

    ctClass.addInterface(cp.get(JrBasePathAwareHandlerMapping.class.getName()));

    ctClass.addField(CtField.make("private final static Logger jrLogger = LoggerFactory.getLogger(\"" + SpringDataPlugin.PRODUCT_PREFIX
        + "\");", ctClass));

    // The snippet from applyBasePath is spliced in between reading the path and logging it; $0 is
    // the Javassist name for this.
    ctClass.addMethod(CtNewMethod.make("public void jrRefreshBasePath() {"
        + "  String _basePath = this.configuration.getBasePath().toString();"
        + applyBasePath(cp, ctClass)
        + "  jrLogger.info(\"Refreshing handler mappings of '{}' for base path '{}'\", new Object[] { $0, _basePath });"
        + "  __refresh = true;"
        + "}", ctClass));
  }

  /**
   * Chooses how a new base path is applied. With a baseUri field, that field is made non-final and
   * assigned directly. Otherwise, when RequestMappingHandlerMapping has setPathPrefixes, a
   * one-entry prefix map from BasePathPrefixes is passed; for a blank path that map is empty.
   * Failing both, an empty snippet is returned, and only the log line and the flag remain.
   */
  private String applyBasePath(ClassPool cp, CtClass ctClass) {
    if (JavassistUtil.hasDeclaredField(ctClass, "baseUri")) {
      JavassistUtil.removeFinalModifer(ctClass, "baseUri");
      return "  this.baseUri = _basePath;";
    } else if (canSetPathPrefixes(cp)) {
      return "  setPathPrefixes(" + BasePathPrefixes.class.getName() + ".forBasePath(_basePath));";
    } else {
      return "";
    }
  }

  private static boolean canSetPathPrefixes(ClassPool cp) {
    // checks whether the handler mapping offers a setPathPrefixes method
    return JavassistUtil.hasDeclaredMethod(cp, REQUEST_MAPPING_HANDLER_MAPPING, "setPathPrefixes");
  }

  private void addRefreshFlagStub(ClassPool cp) throws NotFoundException, CannotCompileException {
    CtClass abstractHandlerMapping = cp.getOrNull(ABSTRACT_HANDLER_MAPPING);
    // The hasDeclaredField check stops the field from being added a second time when several
    // classes are processed against the same pool.
    if (abstractHandlerMapping != null && !JavassistUtil.hasDeclaredField(abstractHandlerMapping, "__refresh")) {
      abstractHandlerMapping.addField(CtField.make("protected volatile boolean __refresh = false;", abstractHandlerMapping));
    }
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // Both flags change the generated bytecode: the first decides whether anything is rewritten
    // and the second which apply snippet is used, so cached output is reused only when both match.
    return CachingPolicy.keyOnFlags(
        SpringPluginDetector.hasSpringCorePlugin(),
        canSetPathPrefixes(cp));
  }
}
