package org.zeroturnaround.jrebel.integration.springdata;

import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloaderFactory;

/**
 * Made by the patched ClassTypeInformation: after a class is reloaded it calls the
 * removeClass(Class) that ClassTypeInformationCBP adds, so the cache forgets the class. Its
 * priority is above the mapping contexts' listeners, so it runs before they re-add entities.
 */
public class ClassTypeInformationCleaner implements ClassEventListener {

  private final Class<?> classTypeInformation;

  public ClassTypeInformationCleaner(Class<?> classTypeInformation) {
    this.classTypeInformation = classTypeInformation;
    ReloaderFactory.getInstance().addClassReloadListener(this);
  }

  public void onClassEvent(int eventType, Class<?> klass) throws Exception {
    classTypeInformation.getMethod("removeClass", Class.class).invoke(null, klass);
  }

  public int priority() {
    return PRIORITY_DEFAULT + 2000;
  }
}
