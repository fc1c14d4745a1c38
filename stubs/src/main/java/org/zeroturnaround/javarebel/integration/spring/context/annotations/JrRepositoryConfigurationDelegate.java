// Stand-in for the host's Spring integration: registers repositories again on a rescan.
package org.zeroturnaround.javarebel.integration.spring.context.annotations;

import org.springframework.beans.factory.support.BeanDefinitionRegistry;

public interface JrRepositoryConfigurationDelegate {
  void jr_registerRepositoriesIn(BeanDefinitionRegistry registry, Object extension, Object additional);
}
