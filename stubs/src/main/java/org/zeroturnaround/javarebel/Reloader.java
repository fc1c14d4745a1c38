// Stand-in for the host's API: reloads a class from its class file in a class-path folder through
// Instrumentation and then tells the class reload listeners.
package org.zeroturnaround.javarebel;

import java.io.File;
import java.lang.instrument.ClassDefinition;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.util.RefreshableBytecodeResource;

public class Reloader {
  /** The event type passed to the listeners: the class was reloaded. */
  private static final int RELOADED = 1;
  private static final Logger log = LoggerFactory.getLogger("Host");

  private final List<ClassEventListener> listeners = new CopyOnWriteArrayList<>();
  private final Map<Class<?>, List<ClassEventListener>> classListeners = Collections.synchronizedMap(new WeakHashMap<>());
  private final Map<Class<?>, Long> reloadedAt = Collections.synchronizedMap(new WeakHashMap<>());
  /** When each class from a class-path folder was loaded, by class name. */
  final Map<String, Long> loadedAt = new ConcurrentHashMap<>();

  public void addClassReloadListener(ClassEventListener listener) {
    listeners.add(listener);
  }

  public void addClassReloadListener(Class<?> klass, ClassEventListener listener) {
    classListeners.computeIfAbsent(klass, k -> new CopyOnWriteArrayList<>()).add(listener);
  }

  public void removeClassReloadListener(ClassEventListener listener) {
    listeners.remove(listener);
    synchronized (classListeners) {
      for (List<ClassEventListener> list : classListeners.values()) {
        list.remove(listener);
      }
    }
  }

  /** Reloads the class when its class file is newer than its load or last reload. */
  public synchronized boolean checkAndReload(Class<?> klass) {
    try {
      ClassLoader loader = klass.getClassLoader();
      URL url = loader == null ? null : loader.getResource(klass.getName().replace('.', '/') + ".class");
      if (url == null || !"file".equals(url.getProtocol())) {
        return false;
      }
      File file = new File(url.toURI());
      Long since = reloadedAt.getOrDefault(klass, loadedAt.get(klass.getName()));
      if (since == null || file.lastModified() <= since) {
        return false;
      }
      reloadedAt.put(klass, Math.max(System.currentTimeMillis(), file.lastModified()));
      byte[] bytes = Files.readAllBytes(file.toPath());
      byte[] patched = IntegrationFactory.getInstance().process(loader, klass.getName(), bytes);
      HostAgent.redefine(new ClassDefinition(klass, patched != null ? patched : bytes));
    } catch (Exception | LinkageError e) {
      log.error("Could not reload " + klass.getName(), e);
      return false;
    }
    log.info("Reloaded {}", klass.getName());
    clearSpringCaches(klass.getClassLoader());
    List<ClassEventListener> toCall = new ArrayList<>(classListeners.getOrDefault(klass, Collections.emptyList()));
    toCall.addAll(listeners);
    toCall.sort(Comparator.comparingInt(ClassEventListener::priority).reversed());
    for (ClassEventListener listener : toCall) {
      try {
        listener.onClassEvent(RELOADED, klass);
      } catch (Exception e) {
        log.error("Class reload listener failed", e);
      }
    }
    RefreshableBytecodeResource.refresh();
    return true;
  }

  /** Spring's reflection and annotation caches still hold the reloaded class's old members. */
  private static void clearSpringCaches(ClassLoader loader) {
    for (String cache : new String[] { "org.springframework.util.ReflectionUtils", "org.springframework.core.annotation.AnnotationUtils" }) {
      try {
        Class.forName(cache, false, loader).getMethod("clearCache").invoke(null);
      } catch (ClassNotFoundException e) {
        // no Spring in that class loader
      } catch (Exception e) {
        log.error("Could not clear " + cache + "'s cache", e);
      }
    }
  }
}
