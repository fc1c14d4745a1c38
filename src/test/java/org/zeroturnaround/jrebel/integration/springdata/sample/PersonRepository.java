/*
 * JPA repository of Person by Long id, plus PersonRepositoryCustom's greet.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import org.springframework.data.jpa.repository.JpaRepository;

public interface PersonRepository extends JpaRepository<Person, Long>, PersonRepositoryCustom {
}
