// Stand-in for the host's Spring integration: the agent makes DefaultListableBeanFactory
// implement it.
package org.springframework.beans;

public interface JrDefaultListableBeanFactory {
  JrBeanReloader getReloader();
}
