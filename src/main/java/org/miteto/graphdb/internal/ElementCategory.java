package org.miteto.graphdb.internal;

/**
 * The kinds of graph element that a scan can work on.
 */
public enum ElementCategory {
  VERTEX, EDGE, PROPERTY;

  public String getName() {
    return name().toLowerCase();
  }
}
