/*
 * Inclusive integer range with public bounds, compared bound by bound and tested for membership.
 */
package com.pelnoro.shared.objects;

public class IntegerRange {
  public int minimum;
  public int maximum;

  public static boolean equals(IntegerRange lhs, IntegerRange rhs) {
    // Two nulls are equal; a single null is not.
    if (lhs==rhs) return true;
    if (lhs!=null && rhs!=null) return lhs.equals( rhs );
    return false;
  }

  public boolean equals(IntegerRange rhs) {
    if (rhs==null) return false;
    if (minimum!=rhs.minimum) return false;
    return maximum==rhs.maximum;
  }

  public IntegerRange(int minimum, int maximum) {
    this.minimum=minimum;
    this.maximum=maximum;
  }

  /**
   * Both ends count, so the range 1..5 contains 1 and 5 but not 0 or 6.
   */
  public boolean contains(int value) {
    if (value<minimum) return false;
    return value <= maximum;
  }
}
