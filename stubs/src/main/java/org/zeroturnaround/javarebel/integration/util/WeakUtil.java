// Stand-in for the host's API: listeners held weakly, so that a registry does not keep them alive.
package org.zeroturnaround.javarebel.integration.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ClassLoaderDestructionListener;
import org.zeroturnaround.javarebel.RequestListener;

public class WeakUtil {
  public static <T> Set<T> createWeakHashSet() {
    return Collections.newSetFromMap(new WeakHashMap<T, Boolean>());
  }

  public static RequestListener weak(RequestListener listener) {
    final WeakReference<RequestListener> ref = new WeakReference<>(listener);
    return new RequestListener() {
      public boolean rawRequest(Object context, Object request, Object response) {
        RequestListener l = ref.get();
        return l != null && l.rawRequest(context, request, response);
      }

      public void beforeRequest() {
        RequestListener l = ref.get();
        if (l != null) {
          l.beforeRequest();
        }
      }

      public void requestFinally() {
        RequestListener l = ref.get();
        if (l != null) {
          l.requestFinally();
        }
      }

      public int priority() {
        RequestListener l = ref.get();
        return l == null ? 0 : l.priority();
      }
    };
  }

  public static ClassEventListener weakCEL(ClassEventListener listener) {
    final WeakReference<ClassEventListener> ref = new WeakReference<>(listener);
    return new ClassEventListener() {
      public void onClassEvent(int eventType, Class<?> klass) throws Exception {
        ClassEventListener l = ref.get();
        if (l != null) {
          l.onClassEvent(eventType, klass);
        }
      }

      public int priority() {
        ClassEventListener l = ref.get();
        return l == null ? 0 : l.priority();
      }
    };
  }

  public static ClassLoaderDestructionListener weakCDL(ClassLoaderDestructionListener listener) {
    final WeakReference<ClassLoaderDestructionListener> ref = new WeakReference<>(listener);
    return cl -> {
      ClassLoaderDestructionListener l = ref.get();
      if (l != null) {
        l.onDestroy(cl);
      }
    };
  }
}
