/*
 * A JPA entity with a generated Long id and a settable name; the implicit public no-argument
 * constructor serves JPA.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.Id;

@Entity
public class Pet {
  @Id
  @GeneratedValue
  private Long id;
  private String name;

  public Long getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }
}
