/*
 * Plain CRUD repository of Pet by Long id, with no extra queries.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import org.springframework.data.repository.CrudRepository;

public interface PetRepository extends CrudRepository<Pet, Long> {
}
