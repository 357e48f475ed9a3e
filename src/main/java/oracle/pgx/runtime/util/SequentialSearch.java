package oracle.pgx.runtime.util;

import oracle.pgx.runtime.util.arrays.IntArray;

/**
 * Class containing methods to find elements inside containers of sorted data
 */
public final class SequentialSearch {

  private SequentialSearch() {
  }

  /**
   * Returns the index position of the first element in the specified range [first-last) of a sorted data array such
   * that it does not compare less to val. Objects are compared using the 'less than' comparison. If no such element was
   * found, then the return value is equal to 'last'.
   *
   * @param array
   *     The array to be searched, sorted in ascending order.
   * @param first
   *     Index position of the first element of the search range
   * @param last
   *     Index position of the element past the search range
   * @param val
   *     Value to compare the elements to
   * @return Position of the first element not less than val, or 'last' if there is no such element.
   */
  public static long lowerBound(IntArray array, long first, long last, int val) {
    // Linear scan costing O(last - first). For [1, 3, 3, 5] and val 3 over the whole array this
    // returns 1; an empty range (first >= last) returns first.
    long ret = first;
    while (ret < last && array.get(ret) < val) {
      ++ret;
    }
    return ret;
  }

  /**
   * Returns the last (rightmost) position for which val can be inserted into an array while keeping the '<='
   * relation valid for the elements in this array.
   *
   * @param array The array inside which to search
   * @param first The first element of the search interval
   * @param last  The element past the end of the search interval
   * @param val The value to compare to the elements in the array
   * @return Position where the value can be inserted into the array, or 'last' if the insertion should be performed
   * at the end of the search interval.
   */
  public static long upperBound(IntArray array, long first, long last, int val) {
    // For [1, 3, 3, 5] and val 3 this returns 3, one past the last 3. lowerBound on the same input
    // returns 1, so the difference counts the matches.
    long ret = first;

    // Either we reach the end of the array, or we find one element which is greater than value
    while (ret < last && array.get(ret) <= val) {
      ++ret;
    }

    return ret; // Return one-past-last element if the value needs to be inserted at the end of the array
  }

  /**
   * Tries to find an element in a sorted container. The return value will be -1 if no such element exists.
   *
   * @param array
   *     A container to be searched. It is assumed to be sorted.
   * @param first
   *     Index position of the first element for the beginning of the range where the search should be performed
   * @param last
   *     Index position of the element past the end of the search range
   * @param val
   *     The value to search for
   * @return Position of the element that was searched for, if it exists in the search range. If it does not exist,
   * return -1.
   */
  public static long exactSearch(IntArray array, long first, long last, int val) {
    // The early break relies on ascending order: in unsorted input, a match placed after a larger
    // element is not found. An empty range returns -1.
    long curPos = first;
    // We iterate elements of the array, comparing them to the value of interest
    while (curPos < last) {
      int curElem = array.get(curPos);
      // If the element is the one we are looking for, simply return its position
      if (curElem == val) {
        return curPos;
      } else if (curElem > val) {
        // We assume the array is sorted
        // So here we know for sure that the element we are searching for does not exist
        // We can exit the loop
        break;
      }
      ++curPos;
    }

    // Return -1 to signify the element was not found
    return -1;
  }
}
