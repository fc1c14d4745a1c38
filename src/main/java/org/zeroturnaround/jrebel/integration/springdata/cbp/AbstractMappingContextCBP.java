/*
 * Turns a Spring Data mapping context into a class-reload listener that rebuilds the persistent
 * entities whose classes change. Put calls during entity registration are wrapped so that each
 * TypeInformation key is recorded in the instance's weak monitoring map through
 * MappingContextUtil. On a class event, onClassEvent asks MappingContextUtil which recorded keys
 * the reloaded class affects, drops those keys from persistentEntities and adds them again, all
 * between enterReload and exitReload. Constructors register the instance for class-loader
 * destruction, and onDestroy then removes the weak listener cel from the reloader.
 */
package org.zeroturnaround.jrebel.integration.springdata.cbp;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.JavassistUtil;
import org.zeroturnaround.jrebel.integration.springdata.MappingContextUtil;

public class AbstractMappingContextCBP extends CacheAwareJavassistClassBytecodeProcessor {

    public void process(ClassPool cp, ClassLoader cl,
                        CtClass ctClass) throws Exception {

        cp.importPackage("java.lang.reflect");
        cp.importPackage("java.util");
        cp.importPackage("org.springframework.data.repository");
        cp.importPackage("org.springframework.data.mapping");
        cp.importPackage("org.zeroturnaround.javarebel");
        cp.importPackage("org.zeroturnaround.javarebel.integration.util");
        cp.importPackage("org.zeroturnaround.javarebel.integration.generic");
        cp.importPackage("org.zeroturnaround.jrebel.integration.springdata");
        // Both interfaces are satisfied by the onClassEvent, priority and onDestroy methods added
        // further down.
        ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
        ctClass.addInterface(cp.get(ClassLoaderDestructionListener.class.getName()));

        ctClass.addField(CtField.make("private static final Logger jrLogger =" +
                        " LoggerFactory.getLogger(\"SpringData\");"
                , ctClass));

        // WeakHashMap holds its keys weakly, so monitoring entries do not keep them alive. The map
        // is only read and written through MappingContextUtil.
        ctClass.addField(CtField.make("private final Map monitoring = new WeakHashMap();",
                        ctClass));

        // This one wrapper object is passed to registerTypeInformation and later removed from the
        // reloader in onDestroy, so both calls see the same identity.
        ctClass.addField(CtField.make("private final ClassEventListener cel = WeakUtil.weakCEL(this);",
                ctClass));

        CtConstructor[] cs = ctClass.getDeclaredConstructors();
        for (int i = 0; i < cs.length; i++) {
            // Only constructors that call super get the hook. A constructor that delegates through
            // this(...) still reaches one of those, so each instance registers once.
            if (cs[i].callsSuper()) {
                cs[i].insertAfter(
                      "IntegrationFactory.getInstance().addClassLoaderDestructionListener(" + ctClass.getName() + ".class.getClassLoader()" +
                      ", WeakUtil.weakCDL(this));");
            }
        }

        // Ranks this listener among others; the CRUD metadata interceptor listener uses
        // PRIORITY_DEFAULT + 200 by comparison.
        ctClass.addMethod(CtNewMethod.make("public int priority() {" +
        		"  return PRIORITY_DEFAULT + 1000;" +
        		"}", ctClass));

        ExprEditor e = new ExprEditor() {
            // The same editor object is used for both instrument calls below, so this flag is
            // shared between them. Once a getName call is seen, no later put in either method is
            // wrapped.
            boolean intercept = true;

            public void edit(MethodCall m) throws CannotCompileException {

                // Insert into monitoring registry
                if (intercept && "put".equals(m.getMethodName())) {
                    // $proceed($$) performs the original put and keeps its result. The first
                    // argument, the map key, is then cast to TypeInformation and recorded together
                    // with its raw type.
                    m.replace(
                            "$_ = $proceed($$);" +
                            "TypeInformation key = (TypeInformation) $1;" +
                            "Class target = key.getType();" +
                            MappingContextUtil.class.getName() + ".registerTypeInformation(target, key, monitoring, cel);"
                    );
                } else if ("getName".equals(m.getMethodName())) {
                    // stop intercepting put calls once getName has been seen
                    intercept = false;
                }
            }
        };

        // Add instrumentation for doAddPersistentEntity if possible
        CtMethod doAddPersistentEntity = JavassistUtil.getDeclaredMethod(ctClass, "doAddPersistentEntity");
        if (doAddPersistentEntity != null) {
	        JavassistUtil.importSignatureUsedPackage(cp, doAddPersistentEntity);
	        // The editor visits calls in bytecode order, which is what the put-before-getName rule
	        // relies on.
	        doAddPersistentEntity.instrument(e);
        } else {
            // Without that method, the util package is imported directly so that TypeInformation
            // in the generated onClassEvent source still resolves.
            cp.importPackage("org.springframework.data.util");
        }

        // Also instrument addPersistentEntity(TypeInformation) if present
        CtMethod addPersistentEntityInner = JavassistUtil.getDeclaredMethod(
            ctClass,
            "addPersistentEntity",
            new String[]{"org.springframework.data.util.TypeInformation"}
        );
        if (addPersistentEntityInner != null) {
        	addPersistentEntityInner.instrument(e);
        }

        // Insert into reload listener
        CtMethod addPersistentEntity = ctClass.getDeclaredMethod(
                "addPersistentEntity",
                cp.get(new String[]{Class.class.getName()}));

        // The finally block makes exitReload and the stopwatch stop run even when the reload
        // throws, which keeps enterReload and exitReload balanced.
        String onClassEvent = "public void onClassEvent(int eventType, Class klass) {" +
                "  StopWatch sw = jrLogger.createStopWatch(\"SpringMappingContextFlush\");" +
                "  " + MappingContextUtil.class.getName() + ".enterReload();" +
                "  try {" ;
        // getDeclaredField looks only at the runtime class, not its superclasses. A missing field
        // or any other failure is swallowed, so this step never aborts the entity reload.
        onClassEvent += "    try {" +
                "      Field cacheField = getClass().getDeclaredField(\"annotationCheckCache\");" +
                "      cacheField.setAccessible(true);" +
                "      Map cache = cacheField.get(this);" +
                "      Object removed = cache.remove(klass);" +
                "      if(removed != null && jrLogger.isTraceEnabled())" +
                "        jrLogger.trace(\"Neo4j entity {} removed from annotationCheckCache\", klass.getSimpleName());" +
                "    }" +
                "    catch (Exception e) {" +
                "    }";
        // An entity is added again only when its key was actually present in persistentEntities.
        // The Optional check is made once, at instrumentation time: a return type named Optional
        // appends .orElse(null), so registerPersistentEntity receives null for an empty result.
        onClassEvent += "    for (Iterator it = " + MappingContextUtil.class.getName() + ".getChangedTypeInformation(klass, monitoring).iterator(); it.hasNext();) {" +
                "      TypeInformation key = (TypeInformation)it.next();" +
                "      Class target = key.getType();" +
                "      jrLogger.info(\"Persistent entity {} will be reloaded\", target.getSimpleName());" +
                "      Object removed = persistentEntities.remove(key);" +
                "      if (removed != null) {" +
                "        " +
                MappingContextUtil.class.getName()+
                ".registerPersistentEntity((PersistentEntity) addPersistentEntity(target)          " +
                ("Optional".equals(addPersistentEntity.getReturnType().getSimpleName())?".orElse(null)":"") +
                "        );" +
                "      }" +
                "    }" +
                "  } finally {" +
                "    "+ MappingContextUtil.class.getName() + ".exitReload();" +
                "    sw.stop();" +
                "  }" +
                "}";

        ctClass.addMethod(CtNewMethod.make(onClassEvent, ctClass));

        // Removes the weak listener from the reloader when notified that a class loader is being
        // destroyed.
        ctClass.addMethod(CtNewMethod.make(
                "public void onDestroy(ClassLoader cl) {" +
                "  ReloaderFactory.getInstance().removeClassReloadListener(cel);" +
        		"}", ctClass));
    }
}
