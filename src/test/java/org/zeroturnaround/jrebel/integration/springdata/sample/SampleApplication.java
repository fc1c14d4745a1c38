/*
 * Boots Spring Boot with JPA repositories enabled; at startup a CommandLineRunner saves a Person
 * and prints a greeting through the repository.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.jpa.repository.config.EnableJpaRepositories;

/** The README's example: a Spring Data JPA and REST application to run under the agent. */
@SpringBootApplication
@EnableJpaRepositories
public class SampleApplication {
  public static void main(String[] args) {
    SpringApplication.run(SampleApplication.class, args);
  }

  @Bean
  CommandLineRunner greet(PersonRepository people) {
    // Prints "Hello Ada, " then the injected repository's runtime class name, showing which proxy
    // serves it.
    return args -> System.out.println(people.greet(people.save(new Person("Ada")).getName()) + ", " + people.getClass().getName());
  }
}
