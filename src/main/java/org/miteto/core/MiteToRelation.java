package org.miteto.core;

/**
 * An edge or a property of the graph.
 */
public interface MiteToRelation {
}
