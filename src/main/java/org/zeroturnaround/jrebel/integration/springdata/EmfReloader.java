package org.zeroturnaround.jrebel.integration.springdata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Set;

import org.zeroturnaround.javarebel.integration.util.WeakUtil;

/**
 * This class manages EMF reloads. Listeners are held weakly and notified when the entity manager factories need reloading.
 */
public class EmfReloader {
  private static Set<EmfEventListener> eventListeners = Collections.synchronizedSet(WeakUtil.<EmfEventListener>createWeakHashSet());

  public static void addEventListener(EmfEventListener eel) {
    // Adding the same listener twice keeps one entry, so it is notified once per reload.
    eventListeners.add(eel);
  }

  public static void reloadEntityManagerFactories() {
    // With no listeners registered this does nothing. The listeners are copied under the set's
    // lock, so one added meanwhile from another thread does not break the iteration.
    for (EmfEventListener eel : new ArrayList<EmfEventListener>(eventListeners)) {
      eel.emfNeedsReload();
    }
  }
}
