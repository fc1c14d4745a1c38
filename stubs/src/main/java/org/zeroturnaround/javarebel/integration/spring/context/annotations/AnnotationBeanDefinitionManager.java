// Stand-in for the host's Spring integration: records component scanners and repository scans,
// and its rescan runs them again.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.core.JrScannerManager;
import org.w3c.dom.Element;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;

public class AnnotationBeanDefinitionManager {
  private static final Logger log = LoggerFactory.getLogger("Host");
  private static final List<Object[]> componentScanners = new CopyOnWriteArrayList<>();
  private static final List<Object[]> repositoryScans = new CopyOnWriteArrayList<>();

  public static void registerComponentScanner(Object parser, Element element, ParserContext parserContext) {
    componentScanners.add(new Object[] { parser, element, parserContext });
  }

  public static void registerRepositoryScan(Object delegate, Object extension, BeanDefinitionRegistry registry, Object configuration) {
    repositoryScans.add(new Object[] { delegate, extension, registry, configuration });
  }

  public static void enterScanner(Object scanner) {
    log.debug("scanning for {}", scanner);
  }

  public static void exitScanner() {
    log.debug("scanning done");
  }

  /**
   * The host's rescan of a bean factory: each parser recorded for it parses again and each
   * repository scan recorded for it registers again, replacing the definitions it registers again.
   */
  public static void rescan(BeanDefinitionRegistry registry) {
    DefaultListableBeanFactory factory = registry instanceof DefaultListableBeanFactory ? (DefaultListableBeanFactory) registry : null;
    boolean overriding = factory != null && factory.isAllowBeanDefinitionOverriding();
    if (factory != null) {
      factory.setAllowBeanDefinitionOverriding(true);
    }
    JrScannerManager.setScanning(true);
    try {
      for (Object[] s : componentScanners) {
        if (((ParserContext) s[2]).getRegistry() == registry) {
          ((JrBeanDefinitionParser) s[0]).reparse((Element) s[1], (ParserContext) s[2]);
        }
      }
      for (Object[] r : repositoryScans) {
        if (r[2] == registry) {
          ((JrRepositoryConfigurationDelegate) r[0]).jr_registerRepositoriesIn(registry, r[1], r[3]);
        }
      }
    } finally {
      JrScannerManager.setScanning(false);
      if (factory != null) {
        factory.setAllowBeanDefinitionOverriding(overriding);
      }
    }
  }
}
