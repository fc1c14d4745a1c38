/*
 * Makes Spring Data's generated entity instantiator classes regenerable. generateClassName is
 * patched to remember each generated name together with a weak reference to its entity type. Class
 * definition inside generateCustomInstantiatorClass is routed through RefreshableBytecodeResource,
 * with this class's static instance as the factory. When new bytes are requested, jrGetNewBytes
 * maps the name back to the entity type, fetches its current PersistentEntity from
 * MappingContextUtil and runs generateBytecode again. The added source adapts to the Spring Data
 * API found in the class pool, including two Kotlin constructor-resolution variants.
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
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.javarebel.util.RefreshableBytecodeFactory;
import org.zeroturnaround.jrebel.integration.springdata.MappingContextUtil;

public class ClassGeneratingEntityInstantiatorObjectInstantiatorClassGeneratorCBP extends CacheAwareJavassistClassBytecodeProcessor {

    private static final String KOTLIN_REFLECTION_CLASS = "org.springframework.data.util.KotlinReflectionUtils";
    private static final String KOTLIN_INSTANTIATION_DELEGATE = "org.springframework.data.mapping.model.KotlinInstantiationDelegate";

    @Override
    public void process(ClassPool cp, ClassLoader cl,
            CtClass ctClass) throws Exception {
        cp.importPackage("java.util");
        cp.importPackage("java.lang.ref");
        cp.importPackage("org.springframework.data.mapping");
        cp.importPackage("org.springframework.data.mapping.model");
        cp.importPackage("org.springframework.data.util");
        cp.importPackage("org.zeroturnaround.javarebel.util");
        ctClass.addInterface(cp.get(RefreshableBytecodeFactory.class.getName()));

        // A shared instance built with the no-argument constructor, passed as the factory on every
        // rerouted defineClass call.
        ctClass.addField(CtField.make("private static final RefreshableBytecodeFactory jrFactory =" +
                        " new " + ctClass.getName() + "();"
                , ctClass));

        // Maps each name returned by generateClassName to a WeakReference of the entity type, so
        // entity classes are not held strongly through this map.
        ctClass.addField(CtField.make("private static final Map jrNameToClass = new HashMap();"
                , ctClass));

        // Returns an empty array, so no other classes are reported as dependent.
        ctClass.addMethod(CtNewMethod.make("public Class[] jrFindDependentClasses() {" +
                        "  return new Class[0];" +
                        "}"
                        ,ctClass
                ));

        // Stays empty when neither Kotlin helper is in the class pool, so the persistence
        // constructor is then used unchanged.
        String kotlinFix = "";
        CtClass kotlinInstantiationDelegateClass =
                cp.getOrNull(KOTLIN_INSTANTIATION_DELEGATE);
        // The delegate variant is preferred; the resolver variant is used only when the delegate
        // class is missing but KotlinReflectionUtils exists.
        if (kotlinInstantiationDelegateClass != null) {
            // We have KotlinInstantiationDelegate present.
            kotlinFix =
                    "    if (KotlinReflectionUtils.isSupportedKotlinClass(pe.getType()) && pc != null) {" +
                    "      PreferredConstructor defaultConstructor = KotlinInstantiationDelegate.resolveKotlinJvmConstructor(pc);" +
                    "      if (defaultConstructor != null) {" +
                    "        pc = defaultConstructor;" +
                    "      }" +
                    "    }";
        } else {
            CtClass kotlinReflectionClass =
                    cp.getOrNull(KOTLIN_REFLECTION_CLASS);
            if (kotlinReflectionClass != null) {
                // Fall back to KotlinClassGeneratingEntityInstantiator$DefaultingKotlinConstructorResolver
                kotlinFix =
                        "    if (KotlinReflectionUtils.isSupportedKotlinClass(pe.getType()) && pc != null) {" +
                        "      PreferredConstructor defaultConstructor = new KotlinClassGeneratingEntityInstantiator$DefaultingKotlinConstructorResolver(pe).getDefaultConstructor();" +
                        "      if (defaultConstructor != null) {" +
                        "        pc = defaultConstructor;" +
                        "      }" +
                        "    }";
            }
        }

        // The API choice is made once, at instrumentation time. If PersistentEntity declares
        // getInstanceCreatorMetadata, bytes are built from that metadata and kotlinFix is not
        // inserted. Otherwise the persistence constructor is used, possibly replaced by a Kotlin
        // default constructor. Dots become slashes first, so a.b.C becomes a/b/C, and null is
        // returned when MappingContextUtil knows no entity for the type.
        ctClass.addMethod(CtNewMethod.make("public byte[] jrGetNewBytes(String className) throws Exception {" +
                "  WeakReference wr = (WeakReference) jrNameToClass.get(className);" +
                "  PersistentEntity pe = " + MappingContextUtil.class.getName() + ".getPersistentEntity((Class) wr.get());" +
                "  if (pe != null) {" +
                (JavassistUtil.hasDeclaredMethod(cp,
                                                 "org.springframework.data.mapping.PersistentEntity",
                                                 "getInstanceCreatorMetadata") ?
                 "    InstanceCreatorMetadata icm = pe.getInstanceCreatorMetadata();" +
                 "    return generateBytecode(className.replace('.', '/'), pe, icm);"
                 : "    PreferredConstructor pc = pe.getPersistenceConstructor();" +
                   "    " + kotlinFix +
                   "    return generateBytecode(className.replace('.', '/'), pe, pc);") +

                "  }" +
                "  return null;" +
                "}",ctClass));

        CtMethod generateClassName = ctClass.getDeclaredMethod("generateClassName");
        // $_ is the generated name and $1.getType() is the type of the first argument.
        generateClassName.insertAfter(
                "  jrNameToClass.put($_, new WeakReference($1.getType()));");

        CtMethod generateCustomInstantiatorClass = ctClass.getDeclaredMethod("generateCustomInstantiatorClass");
        generateCustomInstantiatorClass.instrument(new ExprEditor() {
            @Override
            public void edit(MethodCall m) throws CannotCompileException {
                if ("defineClass".equals(m.getMethodName())) {
                    // jrFactory is passed first, followed by the original third, first, second and
                    // fourth arguments.
                    m.replace("{" +
                              "  $_ = RefreshableBytecodeResource.defineClass(jrFactory, $3, $1, $2, $4);" +
                              "}");
                }
            }
        });
    }

    @Override
    protected CachingPolicy getCachingPolicy(ClassPool cp, ClassLoader cl) {
      // The generated jrGetNewBytes source depends on which Kotlin classes exist, so cached
      // results are keyed on both.
      return CachingPolicy.keyOnClasses(cp, new String[]{KOTLIN_REFLECTION_CLASS, KOTLIN_INSTANTIATION_DELEGATE});
    }
}
