/*
 * Sets the Spring Data REST base path from basePath when Spring applies this configurer.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import org.springframework.context.annotation.Configuration;
import org.springframework.data.rest.core.config.RepositoryRestConfiguration;
import org.springframework.data.rest.webmvc.config.RepositoryRestConfigurer;
import org.springframework.web.servlet.config.annotation.CorsRegistry;

@Configuration
public class RestConfig implements RepositoryRestConfigurer {
  /**
   * Mutable, so another value set before the configurer runs replaces "/api" as the base path.
   */
  public static String basePath = "/api";

  @Override
  public void configureRepositoryRestConfiguration(RepositoryRestConfiguration config, CorsRegistry cors) {
    config.setBasePath(basePath);
  }
}
