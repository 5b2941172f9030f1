/*
 * Checks QuickSort through an anonymous subclass over a String array, where an empty array must
 * come back with length zero.
 */
package stec.lang;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Sorting through QuickSort. */
public class QuickSortTest {

  /** An empty entity is sorted as it is. */
  @Test
  public void sortEmpty() {
    QuickSort sorter = new QuickSort() {
      public int compare(Object a, Object b) {
        return ((String) a).compareTo((String) b);
      }
      public int count(Object entity) {
        return ((String[]) entity).length;
      }
      public Object extract(Object entity, int offset) {
        return ((String[]) entity)[offset];
      }
      public Object replace(Object entity, int index, Object value) {
        ((String[]) entity)[index] = (String) value;
        return entity;
      }
    };
    // The result is cast back to String[], so the test relies on sort returning the array entity
    // it was given.
    assertEquals(0, ((String[]) sorter.sort(new String[0])).length);
  }
}
