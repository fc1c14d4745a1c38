/*
 * A Neo4j node with a database-generated Long id and a title, without accessors.
 */
package org.zeroturnaround.jrebel.integration.springdata.sample;

import org.springframework.data.neo4j.core.schema.GeneratedValue;
import org.springframework.data.neo4j.core.schema.Id;
import org.springframework.data.neo4j.core.schema.Node;

@Node
public class Movie {
  @Id
  @GeneratedValue
  private Long id;
  private String title;
}
