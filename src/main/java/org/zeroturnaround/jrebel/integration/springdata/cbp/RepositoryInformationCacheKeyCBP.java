/*
 * Adds a private final domainClassName field to the processed class and makes its equals() also
 * compare that field. Constructors whose first parameter is RepositoryMetadata store the
 * metadata's domain type name. Every other constructor stores null.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class RepositoryInformationCacheKeyCBP extends CacheAwareJavassistClassBytecodeProcessor {

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // The import lets the injected equals() code name
    // RepositoryFactorySupport$RepositoryInformationCacheKey without its package.
    cp.importPackage("org.springframework.data.repository.core.support");
    ctClass.addField(CtField.make("private final String domainClassName;", ctClass));
    for (CtConstructor c : ctClass.getDeclaredConstructors()) {
      CtClass[] paramTypes = c.getParameterTypes();
      // $1 is the constructor's first argument. A null domain type is stored as an empty name,
      // which equals() treats as different from the null written by the other constructors.
      if (paramTypes.length > 0 && "org.springframework.data.repository.core.RepositoryMetadata".equals(paramTypes[0].getName())) {
        c.insertAfter("Class domainClass = $1.getDomainType();" +
                "this.domainClassName = domainClass != null ? domainClass.getName() : \"\";");
      } else {
        // The new field is final, so each remaining constructor still assigns it, here to null.
        c.insertAfter("this.domainClassName = null;");
      }
    }
    // include the domain class name in the equals() check
    ctClass.getDeclaredMethod("equals").insertAfter("if ($1 instanceof RepositoryFactorySupport$RepositoryInformationCacheKey) {" +
            "  String otherDomain = ((RepositoryFactorySupport$RepositoryInformationCacheKey) $1).domainClassName;" +
            "  $_ = $_ && (domainClassName == otherDomain || (domainClassName != null && domainClassName.equals(otherDomain)));" +
            "}");

  }
}
