/*
 * Checks each predicate on a stored value and a query value, both given as strings.
 */
package org.miteto.graphdb.query;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MiteToPredicateTest {

  @Test
  public void comparesNumbersAsNumbers() {
    assertTrue(MiteToPredicate.GREATER_THAN.test("100", "30"));
    assertFalse(MiteToPredicate.GREATER_THAN_EQUAL.test("29", "30"));
  }

  @Test
  public void comparesOtherValuesAsText() {
    // "9a" is not numeric, so the pair compares as text and "100" sorts first, since '1' precedes
    // '9'.
    assertTrue(MiteToPredicate.LESS_THAN.test("100", "9a"));
    assertTrue(MiteToPredicate.NOT_EQUAL.test("ann", "bob"));
    assertFalse(MiteToPredicate.EQUAL.test("ann", "Ann"));
  }

  @Test
  public void withoutValueTestsPresence() {
    assertTrue(MiteToPredicate.EQUAL.test(null, null));
    assertFalse(MiteToPredicate.EQUAL.test("x", null));
    assertTrue(MiteToPredicate.NOT_EQUAL.test("x", null));
    assertFalse(MiteToPredicate.GREATER_THAN.test(null, "1"));
  }

  @Test
  public void withinCircleAndBox() {
    // Three fields read as a circle's centre and radius, and four as a box's corners; the point
    // lies between 10 and 20 radius units from that centre.
    assertTrue(MiteToPredicate.WITHIN.test("48.80:2.13", "48.85:2.35:20"));
    assertFalse(MiteToPredicate.WITHIN.test("48.80:2.13", "48.85:2.35:10"));
    assertTrue(MiteToPredicate.WITHIN.test("48.80:2.13", "48:2:49:3"));
    assertFalse(MiteToPredicate.WITHIN.test("48.80:3.13", "48:2:49:3"));
  }
}
