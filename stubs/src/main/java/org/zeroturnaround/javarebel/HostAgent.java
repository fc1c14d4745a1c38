// Stand-in for the host: a plain java agent that starts the plug-in named by its argument, hands
// loading classes to the registered processors and patches the few Spring and servlet classes
// that the host's Spring integration needs. It is not the real host.
package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.Map;
import java.util.Set;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtField;
import javassist.CtMethod;
import javassist.CtNewMethod;
import org.zeroturnaround.javarebel.integration.support.CacheAwareJavassistClassBytecodeProcessor;

public class HostAgent {
  static Instrumentation instrumentation;
  private static final Logger log = LoggerFactory.getLogger("Host");
  private static final String REFRESH_FIELD = "protected volatile boolean __refresh = false;";

  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    instrumentation = inst;
    // RefreshableBytecodeResource defines classes in other class loaders.
    inst.redefineModule(Object.class.getModule(), Collections.emptySet(), Collections.emptyMap(),
        Map.of("java.lang", Set.of(HostAgent.class.getModule())), Collections.emptySet(), Collections.emptyMap());
    addSpringIntegration(IntegrationFactory.getInstance());
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String name, Class<?> redefined, ProtectionDomain pd, byte[] bytes) {
        if (name == null || redefined != null) {
          return null;
        }
        CodeSource source = pd == null ? null : pd.getCodeSource();
        if (source != null && source.getLocation() != null && source.getLocation().getPath().endsWith("/")) {
          ReloaderFactory.getInstance().loadedAt.put(name.replace('/', '.'), System.currentTimeMillis());
        }
        return IntegrationFactory.getInstance().process(loader, name.replace('/', '.'), bytes);
      }
    });

    ClassLoader scl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, scl).getDeclaredConstructor().newInstance();
    log.info("Plugin {} ({}): {}", plugin.getName(), plugin.getId(), plugin.getDescription());
    if (plugin.checkDependencies(scl, className -> scl.getResource(className.replace('.', '/') + ".class"))) {
      plugin.preinit();
      log.info("Plugin {} started", plugin.getId());
    } else {
      log.info("Plugin {} is disabled", plugin.getId());
    }
  }

  public static void redefine(ClassDefinition definition) throws Exception {
    instrumentation.redefineClasses(definition);
  }

  /** The host's Spring and servlet integration that the plug-in's patched code expects. */
  private static void addSpringIntegration(Integration i) {
    i.addIntegrationProcessor("org.springframework.beans.factory.support.DefaultListableBeanFactory", new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addInterface(cp.get("org.springframework.beans.JrDefaultListableBeanFactory"));
        ctClass.addField(CtField.make("private final org.springframework.beans.JrBeanReloader jrReloader = new org.springframework.beans.JrBeanReloader();", ctClass));
        ctClass.addMethod(CtNewMethod.make("public org.springframework.beans.JrBeanReloader getReloader() { return jrReloader; }", ctClass));
        ctClass.getDeclaredMethod("destroySingletons").insertAfter("jrReloader.destroy();");
      }
    });
    i.addIntegrationProcessor("org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider", new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        String manager = "org.zeroturnaround.javarebel.integration.spring.context.annotations.ClassPathScanningDirManager";
        ctClass.addInterface(cp.get("org.zeroturnaround.javarebel.integration.spring.context.annotations.JrClassPathScanningCandidateComponentProvider"));
        ctClass.addField(CtField.make("private " + manager + " jrMonitoredClasses;", ctClass));
        ctClass.addMethod(CtNewMethod.make("public void setMonitoredClasses(" + manager + " m) { jrMonitoredClasses = m; }", ctClass));
        ctClass.getDeclaredMethod("findCandidateComponents").insertBefore("if (jrMonitoredClasses != null) jrMonitoredClasses.addScannedPackage($1);");
      }
    });
    i.addIntegrationProcessor("org.springframework.web.servlet.handler.AbstractHandlerMapping", new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        ctClass.addField(CtField.make(REFRESH_FIELD, ctClass));
      }
    });
    // A flagged handler method mapping detects its handler methods again before its next lookup.
    i.addIntegrationProcessor("org.springframework.web.servlet.handler.AbstractHandlerMethodMapping", new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        CtClass handlerMapping = ctClass.getSuperclass(); // the pool's copy, so that the code below compiles
        handlerMapping.addField(CtField.make(REFRESH_FIELD, handlerMapping));
        for (CtMethod m : ctClass.getDeclaredMethods("getHandlerInternal")) {
          m.insertBefore("if (__refresh) { __refresh = false;"
              + " java.util.Iterator it = new java.util.ArrayList(getHandlerMethods().keySet()).iterator();"
              + " while (it.hasNext()) { unregisterMapping(it.next()); }"
              + " initHandlerMethods(); }");
        }
      }
    });
    CacheAwareJavassistClassBytecodeProcessor servlet = new CacheAwareJavassistClassBytecodeProcessor() {
      public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
        for (CtMethod m : ctClass.getDeclaredMethods()) {
          if (m.getName().equals("service") && m.getParameterTypes()[0].getName().endsWith(".ServletRequest")) {
            m.insertBefore(RequestIntegrationFactory.class.getName() + ".fireBeforeRequest($0, $1, $2);");
            m.insertAfter(RequestIntegrationFactory.class.getName() + ".fireRequestFinally();", true);
          }
        }
      }
    };
    i.addIntegrationProcessor(null, new String[] { "javax.servlet.http.HttpServlet", "jakarta.servlet.http.HttpServlet" }, servlet);
  }
}
