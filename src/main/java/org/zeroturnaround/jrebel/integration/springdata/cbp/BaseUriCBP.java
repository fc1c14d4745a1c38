package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.spring.data.JrBaseUri;
import org.zeroturnaround.jrebel.integration.springdata.SpringPluginDetector;

/**
 * No arg constructor required for CBP implementation.
 * </p>
 * This class <b>must not be referenced from bytecode</b>, it rewrites other classes bytecode!
 */
public class BaseUriCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // do not need to modify anything if there is no integration
    if (!SpringPluginDetector.hasSpringCorePlugin()) {
      return;
    }

    // Versions without a baseUri field are left unchanged.
    if (!JavassistUtil.hasDeclaredField(ctClass, "baseUri")) {
      return;
    }
    // Final is removed so jrSetBaseUri can reassign baseUri.
    JavassistUtil.removeFinalModifer(ctClass, "baseUri");

    ctClass.addInterface(cp.get(JrBaseUri.class.getName()));

    ctClass.addMethod(CtNewMethod.make("public void jrSetBaseUri(java.net.URI uri) {" +
        "  String _uri = uri.toString();" +
        "  while (_uri.endsWith(\"/\")) {" +
        "    _uri = _uri.substring(0, _uri.length() - 1);" +
        "  }" +
        "  this.baseUri = java.net.URI.create(_uri);" +
        "}", ctClass));
  }

  @Override
  protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
    // The Spring core flag is the only input that changes the output, so it is the only cache key.
    return CachingPolicy.keyOnFlags(SpringPluginDetector.hasSpringCorePlugin());
  }
}
