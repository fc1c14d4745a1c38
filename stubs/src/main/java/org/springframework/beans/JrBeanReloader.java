// Stand-in for the host's Spring integration: one per bean factory; reports each reloaded class
// to its listeners until the bean factory is destroyed.
package org.springframework.beans;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.core.JrScannerManager;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.javarebel.integration.util.WeakUtil;
import org.zeroturnaround.javarebel.spring.beans.BeanChangeEvent;
import org.zeroturnaround.javarebel.spring.beans.JrBeanEventListener;

public class JrBeanReloader implements ClassEventListener {
  private final List<JrBeanEventListener> listeners = new CopyOnWriteArrayList<>();
  private volatile boolean destroyed;

  public JrBeanReloader() {
    ReloaderFactory.getInstance().addClassReloadListener(WeakUtil.weakCEL(this));
  }

  /** In the stand-in, bean definitions are reloaded only by the host's rescan. */
  public static boolean isReloadingBeanDefinitions() {
    return JrScannerManager.isScanning();
  }

  public boolean isDestroyed() {
    return destroyed;
  }

  /** Called by the patched bean factory when it destroys its singletons. */
  public void destroy() {
    destroyed = true;
  }

  public void addSpringBeanEventListener(JrBeanEventListener listener) {
    listeners.add(listener);
  }

  public void onClassEvent(int eventType, Class<?> klass) {
    if (!destroyed) {
      BeanChangeEvent event = new BeanChangeEvent(Collections.<Class<?>>singleton(klass));
      for (JrBeanEventListener listener : listeners) {
        listener.beansMayHaveChanged(event);
      }
    }
  }

  public int priority() {
    return PRIORITY_DEFAULT;
  }
}
