/*
 * Graph handle that only holds the GraphDatabaseConfiguration it was built with and hands it back
 * through getConfiguration.
 */
package org.miteto.graphdb.database;

import org.miteto.core.MiteTo;
import org.miteto.graphdb.configuration.GraphDatabaseConfiguration;

public class StandardMiteTo implements MiteTo {

  private final GraphDatabaseConfiguration configuration;

  public StandardMiteTo(GraphDatabaseConfiguration configuration) {
    this.configuration = configuration;
  }

  public GraphDatabaseConfiguration getConfiguration() {
    return configuration;
  }
}
