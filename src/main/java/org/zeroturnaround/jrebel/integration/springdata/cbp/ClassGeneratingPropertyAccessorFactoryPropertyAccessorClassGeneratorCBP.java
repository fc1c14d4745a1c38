/*
 * Makes Spring Data's generated property accessor classes regenerable. Generated class names are
 * tracked with weak references to their entity types, and definitions go through
 * RefreshableBytecodeResource with a static factory instance. jrGetNewBytes rebuilds the bytes
 * from the entity MappingContextUtil currently holds for that type.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;
import org.zeroturnaround.jrebel.integration.springdata.MappingContextUtil;

public class ClassGeneratingPropertyAccessorFactoryPropertyAccessorClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    @Override
    public void process(ClassPool cp, ClassLoader cl,
            CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.springframework.data.mapping");
        cp.importPackage("org.zeroturnaround.javarebel.util");
        ctClass.addInterface(cp.get(RefreshableBytecodeFactory.class.getName()));

        ctClass.addField(CtField.make("private static final RefreshableBytecodeFactory jrFactory =" +
                        " new " + ctClass.getName() + "();"
                ,ctClass));

        // Filled by the generateClassName hook below. Its values are WeakReference objects, so
        // entity classes are not held strongly by this map.
        ctClass.addField(CtField.make("private static final Map jrNameToClass = new HashMap();"
                , ctClass));

        ctClass.addMethod(CtNewMethod.make("public Class[] jrFindDependentClasses() {" +
                        "  return new Class[0];" +
                        "}"
                        ,ctClass
                ));

        // Dots become slashes before generateBytecode, so a.b.C becomes a/b/C. null is returned
        // when no persistent entity is found for the type.
        ctClass.addMethod(CtNewMethod.make("public byte[] jrGetNewBytes(String className) throws Exception {" +
                "  WeakReference wr = (WeakReference) jrNameToClass.get(className);" +
                "  PersistentEntity pe = " + MappingContextUtil.class.getName() + ".getPersistentEntity((Class) wr.get());" +
                "  if (pe != null) {" +
                "    return generateBytecode(className.replace('.', '/'), pe);" +
                "  }" +
                "  return null;" +
                "}"
                ,ctClass));

        CtMethod generateClassName = ctClass.getDeclaredMethod("generateClassName");
        // Records the returned name $_ against the type of the first argument.
        generateClassName.insertAfter(
                "  jrNameToClass.put($_, new WeakReference($1.getType()));");

        CtMethod generateCustomAccessorClass = ctClass.getDeclaredMethod("generateCustomAccessorClass");
        generateCustomAccessorClass.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                // Calls whose declaring class name ends in Evil are matched first; every other
                // defineClass call falls to the general branch.
                if ("defineClass".equals(m.getMethodName())
                        && m.getClassName().endsWith("Evil")
                        ) {
                    // The class loader and protection domain come from the fifth argument's type
                    // rather than from the call's own arguments. Only the call's first two
                    // arguments are kept.
                    m.replace("{" +
                              "  Class entityType = $5.getType();" +
                              "  $_ = RefreshableBytecodeResource.defineClass(jrFactory, entityType.getClassLoader(), $1, $2, entityType.getProtectionDomain());" +
                              "}");
                } else if ("defineClass".equals(m.getMethodName())) {
                    // Uses the same reordering as for instantiators: jrFactory, then the original
                    // third, first, second and fourth arguments.
                    m.replace("{" +
                              "  $_ = RefreshableBytecodeResource.defineClass(jrFactory, $3, $1, $2, $4);" +
                              "}");
                }
            }
        });
    }
}
