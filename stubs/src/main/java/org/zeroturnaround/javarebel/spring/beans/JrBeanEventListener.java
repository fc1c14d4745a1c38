// Stand-in for the host's Spring integration.
package org.zeroturnaround.javarebel.spring.beans;

public interface JrBeanEventListener {
  void beansMayHaveChanged(BeanChangeEvent event);
}
