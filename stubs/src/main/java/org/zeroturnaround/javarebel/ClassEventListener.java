// Stand-in for the host's API: told after a class was reloaded.
package org.zeroturnaround.javarebel;

public interface ClassEventListener {
  int PRIORITY_DEFAULT = 0;

  void onClassEvent(int eventType, Class<?> klass) throws Exception;

  int priority();
}
