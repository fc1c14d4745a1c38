/*
 * Tests whether two companion classes are present: touching each class literal forces it to
 * resolve, and a NoClassDefFoundError yields false instead of failing.
 */
package org.zeroturnaround.jrebel.integration.springdata;

import org.springframework.core.JrSingleClassScanUtil;
import org.zeroturnaround.javarebel.integration.spring.context.annotations.JrBeanDefinitionParser;

public class SpringPluginDetector {
  public static boolean hasSpringCorePlugin() {
    try {
      JrSingleClassScanUtil.class.getName();
      return true;
    } catch (NoClassDefFoundError e) {
      return false;
    }
  }

  public static boolean hasSpringPlugin() {
    try {
      JrBeanDefinitionParser.class.getName();
      return true;
    } catch (NoClassDefFoundError e) {
      return false;
    }
  }
}
