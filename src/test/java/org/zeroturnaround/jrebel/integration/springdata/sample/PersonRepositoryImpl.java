/*
 * Returns "Hello " plus the name, e.g. "Hello Ada"; a null name throws
 * UnsupportedOperationException.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

public class PersonRepositoryImpl implements PersonRepositoryCustom {
  public String greet(String name) {
    if (name == null) {
      throw new UnsupportedOperationException("no name");
    }
    return "Hello " + name;
  }
}
