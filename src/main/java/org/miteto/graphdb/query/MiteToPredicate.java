package org.miteto.graphdb.query;

import java.util.Arrays;
import java.util.function.IntPredicate;

/**
 * The predicates of a condition. Each tests a stored property value against a condition value,
 * both as they are written as text: numbers compare as numbers, other values as text.
 */
public enum MiteToPredicate {
  EQUAL(c -> c == 0), NOT_EQUAL(c -> c != 0), LESS_THAN(c -> c < 0), LESS_THAN_EQUAL(c -> c <= 0),
  GREATER_THAN(c -> c > 0), GREATER_THAN_EQUAL(c -> c >= 0),
  /** A stored "lat:lon" lies inside a circle "lat:lon:radiusKm" or a box "swLat:swLon:neLat:neLon". */
  WITHIN(null);

  /** Whether it holds, given how the stored value compares to the value. */
  private final IntPredicate holds;

  MiteToPredicate(IntPredicate holds) {
    this.holds = holds;
  }

  /**
   * stored is null when the property is absent. With a null value, EQUAL holds for an absent
   * property and NOT_EQUAL for a present one; an absent property is NOT_EQUAL to any value and
   * no other predicate holds for it.
   */
  public boolean test(String stored, String value) {
    if (stored == null || value == null) {
      boolean bothAbsent = stored == null && value == null;
      return this == EQUAL ? bothAbsent : this == NOT_EQUAL && !bothAbsent;
    }
    if (this == WITHIN) {
      double[] p = numbers(stored);
      double[] s = numbers(value);
      return s.length == 3 ? distanceKm(p, s) <= s[2] : p[0] >= s[0] && p[0] <= s[2] && p[1] >= s[1] && p[1] <= s[3];
    }
    int c;
    try {
      c = Double.compare(Double.parseDouble(stored), Double.parseDouble(value));
    } catch (NumberFormatException e) {
      c = stored.compareTo(value);
    }
    return holds.test(c);
  }

  private static double[] numbers(String text) {
    return Arrays.stream(text.split(":")).mapToDouble(Double::parseDouble).toArray();
  }

  /** Great-circle distance between two "lat:lon" points. */
  private static double distanceKm(double[] p, double[] q) {
    double a = Math.pow(Math.sin(Math.toRadians(q[0] - p[0]) / 2), 2) + Math.cos(Math.toRadians(p[0]))
        * Math.cos(Math.toRadians(q[0])) * Math.pow(Math.sin(Math.toRadians(q[1] - p[1]) / 2), 2);
    return 2 * 6371.0088 * Math.asin(Math.sqrt(a));
  }
}
