/*
 * Applies RepositoryResourceMappingsCBP.setCachesPublic to the persistent entities resource
 * mappings class and changes nothing else.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class PersistentEntitiesResourceMappingsCBP extends CacheAwareJavassistClassBytecodeProcessor {

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    RepositoryResourceMappingsCBP.setCachesPublic(ctClass);
  }
}
