package org.miteto.graphdb.query.condition;

import org.miteto.graphdb.query.MiteToPredicate;

/**
 * A condition that the property key of an element of type E stands in the predicate to value.
 */
public class PredicateCondition<K, E> {

  private final K key;
  private final MiteToPredicate predicate;
  private final Object value;

  public PredicateCondition(K key, MiteToPredicate predicate, Object value) {
    this.key = key;
    this.predicate = predicate;
    this.value = value;
  }

  public K getKey() {
    return key;
  }

  public MiteToPredicate getPredicate() {
    return predicate;
  }

  public Object getValue() {
    return value;
  }
}
