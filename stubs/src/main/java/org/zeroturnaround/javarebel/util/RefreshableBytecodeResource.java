// Stand-in for the host's API: defines generated classes and, after each reload, redefines those
// whose factory gives new bytecode.
package org.zeroturnaround.javarebel.util;

import java.lang.instrument.ClassDefinition;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.HostAgent;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class RefreshableBytecodeResource {
  private static final Logger log = LoggerFactory.getLogger("Host");
  private static final Map<Class<?>, RefreshableBytecodeFactory> defined = Collections.synchronizedMap(new WeakHashMap<>());

  public static Class<?> defineClass(RefreshableBytecodeFactory factory, ClassLoader loader, String name, byte[] bytes,
      ProtectionDomain protectionDomain) throws Exception {
    Method define = ClassLoader.class.getDeclaredMethod("defineClass", String.class, byte[].class, int.class, int.class, ProtectionDomain.class);
    define.setAccessible(true);
    Class<?> klass = (Class<?>) define.invoke(loader, name, bytes, 0, bytes.length, protectionDomain);
    defined.put(klass, factory);
    return klass;
  }

  /** Called by the host after the listeners of a reload have run. */
  public static void refresh() {
    Map<Class<?>, RefreshableBytecodeFactory> copy;
    synchronized (defined) {
      copy = new HashMap<>(defined);
    }
    for (Map.Entry<Class<?>, RefreshableBytecodeFactory> e : copy.entrySet()) {
      try {
        byte[] bytes = e.getValue().jrGetNewBytes(e.getKey().getName());
        if (bytes != null) {
          HostAgent.redefine(new ClassDefinition(e.getKey(), bytes));
          log.info("Redefined {}", e.getKey().getName());
        }
      } catch (Exception | LinkageError ex) {
        log.error("Could not redefine " + e.getKey().getName(), ex);
      }
    }
  }
}
