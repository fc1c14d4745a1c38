/*
 * Custom fragment that Spring Data backs with PersonRepositoryImpl by its Impl suffix.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

public interface PersonRepositoryCustom {
  String greet(String name);
}
