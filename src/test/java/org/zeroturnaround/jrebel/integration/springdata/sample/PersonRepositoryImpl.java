package org.zeroturnaround.jrebel.integration.springdata.sample;

public class PersonRepositoryImpl implements PersonRepositoryCustom {
  public String greet(String name) {
    if (name == null) {
      throw new IllegalArgumentException("no name");
    }
    return "Hello " + name;
  }
}
