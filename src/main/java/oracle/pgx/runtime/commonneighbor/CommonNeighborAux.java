/*
 * Intersects two sorted int ranges of neighbor lists and reports every matching pair of positions
 * to a CommonNeighborContext. processSmallAndMediumSize is the entry point. It picks one of three
 * methods by comparing each range's length with smallThreshold: a linear merge when both ranges
 * are small, a per-element lower-bound search when only one is, and a recursive pivot split when
 * neither is. The recursion itself falls back to the linear merge once its ranges drop below
 * stopRecursion or are no longer diffFactor times apart in size. Whenever the two ranges are
 * swapped, the flip flag is inverted so that results keep the caller's original order.
 */
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.impl.JavaIntArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeIntArray;

/**
 * Holds accessor functions to calculate and process into a CommonNeighborContext the intersection of two sorted
 * neighbor ranges.
 */
final class CommonNeighborAux {
  /**
   * Minimum length the larger range needs before doRecursiveBinarySearch will split it at a pivot
   * instead of merging linearly.
   */
  final int stopRecursion;
  /**
   * A range counts as small when its length is strictly below this value.
   */
  private final int smallThreshold;
  /**
   * The larger range must be at least this many times the smaller one for the recursion to split;
   * otherwise it merges linearly.
   */
  final int diffFactor;

  /**
   * Receives every match found by the search methods of this class.
   */
  private final CommonNeighborContext commonNeighborContext;

  /**
   * Reports one match through next and then nextFull. When flip is set the two positions are
   * swapped, so edgeId1 always comes from the caller's first range.
   */
  private void foundCommonNeighbor(final int commonNeighbor, final long edgeId1, final long edgeId2, boolean flip) {
    commonNeighborContext.next(commonNeighbor);
    if (flip) {
      commonNeighborContext.nextFull(commonNeighbor, edgeId2, edgeId1);
    } else {
      commonNeighborContext.nextFull(commonNeighbor, edgeId1, edgeId2);
    }
  }

  public CommonNeighborAux(CommonNeighborContext commonNeighborContext, int stopRecursionTH, int smallTH,
      int diffFactor) {
    this.commonNeighborContext = commonNeighborContext;
    this.stopRecursion = stopRecursionTH;
    this.smallThreshold = smallTH;
    this.diffFactor = diffFactor;
  }

  /**
   * Same merge as the IntArray version, but it walks raw addresses from getAddressOf and converts
   * back with getIndexOf only to report a match or return. End checks use ==, so every pointer
   * must land exactly on its end address.
   */
  private long doLinearSearch(UnsafeIntArray arrayA, UnsafeIntArray arrayB, long beginA, long endA, long beginB,
      long endB, boolean flip) {
    long beginAPtr = arrayA.getAddressOf(beginA);
    long beginBPtr = arrayB.getAddressOf(beginB);
    long endAPtr = arrayA.getAddressOf(endA);
    long endBPtr = arrayB.getAddressOf(endB);

    // Step size in address units between consecutive elements.
    long increment = arrayA.getIncrement();

    int valueA = arrayA.getValueAt(beginAPtr);
    int valueB = arrayB.getValueAt(beginBPtr);
    while (true) {
      if (valueA < valueB) {
        beginAPtr += increment;
        if (beginAPtr == endAPtr) {
          return arrayA.getIndexOf(beginAPtr);
        }
        valueA = arrayA.getValueAt(beginAPtr);
        continue;
      }
      // Skips B entries below valueA. Running out of B ends the search and returns the A position
      // reached so far.
      while (valueB < valueA) {
        beginBPtr += increment;
        if (beginBPtr == endBPtr) {
          return arrayA.getIndexOf(beginAPtr);
        }
        valueB = arrayB.getValueAt(beginBPtr);
      }

      while (valueA == valueB) {
        // Takes the slower path only when the matched value repeats in A or in B, because every A
        // copy must be paired with every B copy.
        if (beginAPtr + increment != endAPtr && valueA == arrayA.getValueAt(beginAPtr + increment) ||
            beginBPtr + increment != endBPtr && valueA == arrayB.getValueAt(beginBPtr + increment)) {
          // some duplicate vertices in neighborhood, this is not so nice so we should distinguish this from the normal
          // path
          long firstMatchBPtr = beginBPtr;
          long lastMatchBPtr = beginBPtr;
          do {
            lastMatchBPtr += increment;
          } while (lastMatchBPtr < endBPtr && valueA == arrayB.getValueAt(lastMatchBPtr));
          // Reports the cross product. For example, A = [3,3] and B = [3,3,3] give 2 × 3 = 6
          // calls. Afterwards both pointers sit just past their runs.
          while (beginAPtr < endAPtr && valueA == arrayA.getValueAt(beginAPtr)) {
            for (beginBPtr = firstMatchBPtr; beginBPtr < lastMatchBPtr; beginBPtr += increment) {
              foundCommonNeighbor(valueA, arrayA.getIndexOf(beginAPtr), arrayB.getIndexOf(beginBPtr), flip);
            }
            beginAPtr += increment;
          }
        } else {
          foundCommonNeighbor(valueA, arrayA.getIndexOf(beginAPtr), arrayB.getIndexOf(beginBPtr), flip);
          beginAPtr += increment;
          beginBPtr += increment;
        }
        // A is checked before B, so the returned A position is always the first unprocessed one.
        if (beginAPtr == endAPtr) {
          return arrayA.getIndexOf(beginAPtr);
        }
        if (beginBPtr == endBPtr) {
          return arrayA.getIndexOf(beginAPtr);
        }
        valueA = arrayA.getValueAt(beginAPtr);
        valueB = arrayB.getValueAt(beginBPtr);
      }
    }
  }

  /**
   * Index-based merge over plain Java arrays. Like the other overloads, it reads the first element
   * of each range at once, so both ranges must be non-empty.
   */
  private int doLinearSearch(int[] arrayA, int[] arrayB, int beginA, int endA, int beginB, int endB, boolean flip) {
    int valueA = arrayA[beginA];
    int valueB = arrayB[beginB];
    while (true) {
      if (valueA < valueB) {
        if (++beginA == endA) {
          return beginA;
        }
        valueA = arrayA[beginA];
        continue;
      }
      while (valueB < valueA) {
        if (++beginB == endB) {
          return beginA;
        }
        valueB = arrayB[beginB];
      }

      while (valueA == valueB) {
        if (beginA + 1 != endA && valueA == arrayA[beginA + 1] || beginB + 1 != endB && valueA == arrayB[beginB + 1]) {
          // some duplicate vertices in neighborhood, this is not so nice so we should distinguish this from the normal
          // path
          int firstMatchB = beginB;
          int lastMatchB = beginB;
          while (++lastMatchB < endB && valueA == arrayB[lastMatchB]) {
          }
          while (beginA < endA && valueA == arrayA[beginA]) {
            for (beginB = firstMatchB; beginB < lastMatchB; ++beginB) {
              foundCommonNeighbor(valueA, beginA, beginB, flip);
            }
            ++beginA;
          }
        } else {
          foundCommonNeighbor(valueA, beginA, beginB, flip);
          ++beginA;
          ++beginB;
        }
        if (beginA == endA) {
          return beginA;
        }
        if (beginB == endB) {
          return beginA;
        }
        valueA = arrayA[beginA];
        valueB = arrayB[beginB];
      }
    }
  }

  /* Linear search */
  long doLinearSearch(IntArray arrayA, IntArray arrayB, long beginA, long endA, long beginB, long endB,
      boolean flip) {
    // Only arrayA's type is checked and arrayB is cast to the same type, so both arrays must share
    // one implementation.
    if (arrayA instanceof JavaIntArray) {
      assert beginA < Integer.MAX_VALUE && endA < Integer.MAX_VALUE && beginB < Integer.MAX_VALUE &&
          endB < Integer.MAX_VALUE;
      return doLinearSearch(((JavaIntArray) arrayA).getJavaArray(), ((JavaIntArray) arrayB).getJavaArray(),
          (int) beginA, (int) endA, (int) beginB, (int) endB, flip);
    } else if (arrayA instanceof UnsafeIntArray) {
      return doLinearSearch((UnsafeIntArray) arrayA, (UnsafeIntArray) arrayB, beginA, endA, beginB, endB, flip);
    }

    // Generic fallback with the same merge logic, using get for each element access. It returns
    // the position in A at which scanning stopped.
    int valueA = arrayA.get(beginA);
    int valueB = arrayB.get(beginB);
    while (true) {
      if (valueA < valueB) {
        beginA++;
        if (beginA == endA) {
          return beginA;
        }
        valueA = arrayA.get(beginA);
        continue;
      }
      while (valueB < valueA) {
        beginB++;
        if (beginB == endB) {
          return beginA;
        }
        valueB = arrayB.get(beginB);
      }

      while (valueA == valueB) {
        if (beginA + 1 != endA && valueA == arrayA.get(beginA + 1) ||
            beginB + 1 != endB && valueA == arrayB.get(beginB + 1)) {
          // some duplicate vertices in neighborhood, this is not so nice so we should distinguish this from the normal
          // path
          long firstMatchB = beginB;
          long lastMatchB = beginB;
          do {
            lastMatchB++;
          } while (lastMatchB < endB && valueA == arrayB.get(lastMatchB));
          while (beginA < endA && valueA == arrayA.get(beginA)) {
            for (beginB = firstMatchB; beginB < lastMatchB; beginB++) {
              foundCommonNeighbor(valueA, beginA, beginB, flip);
            }
            beginA++;
          }
        } else {
          foundCommonNeighbor(valueA, beginA, beginB, flip);
          beginA++;
          beginB++;
        }
        if (beginA == endA) {
          return beginA;
        }
        if (beginB == endB) {
          return beginA;
        }
        valueA = arrayA.get(beginA);
        valueB = arrayB.get(beginB);
      }
    }
  }

  long doStandardBinarySearch(IntArray arrayA, IntArray arrayB, long beginA, long endA, long beginB, long endB,
      boolean flip) {
    // Lower bound of B, kept so that the backward widening of a match run never crosses the start
    // of the range.
    long firstBeginB = beginB;
    while (beginA < endA) {
      int valueA = arrayA.get(beginA);
      // Searches only from the current B position onward, since sorted order means earlier B
      // entries are below valueA.
      beginB = BinarySearch.lowerBound(arrayB, beginB, endB, valueA);
      if (beginB == endB) {
        return beginA;
      }
      int valueB = arrayB.get(beginB);
      // lowerBound returned the first B entry at or above valueA. Skip A entries below that B
      // value; running out of A returns endA.
      if (valueA != valueB) {
        assert valueA <= valueB;
        do {
          beginA++;
          if (beginA == endA) {
            return endA;
          }
          valueA = arrayA.get(beginA);
        } while (valueA < valueB);
      }
      while (valueA == valueB) {
        long firstMatchB = beginB;
        long lastMatchB = beginB;
        // Widens the run of equal values in B in both directions, then pairs it with every copy of
        // the value in A.
        while (firstMatchB > firstBeginB && valueA == arrayB.get(firstMatchB - 1)) {
          --firstMatchB;
        }
        do {
          ++lastMatchB;
        } while (lastMatchB < endB && valueA == arrayB.get(lastMatchB));
        while (beginA < endA && valueA == arrayA.get(beginA)) {
          for (beginB = firstMatchB; beginB < lastMatchB; ++beginB) {
            foundCommonNeighbor(valueA, beginA, beginB, flip);
          }
          ++beginA;
        }
        // Example: A = [2,5] and B = [1,2,3,4,5,9] report (0,1), then lowerBound for 5 jumps to
        // index 4 and reports (1,4). A is then exhausted and endA is returned.
        if (beginA == endA) {
          return endA;
        }
        if (beginB == endB) {
          return beginA;
        }
        valueA = arrayA.get(beginA);
        valueB = arrayB.get(beginB);
      }
    }
    return beginA;
  }

  /*
   * Recursive binary search, using the median of the larger neighborhood
   */
  void doRecursiveBinarySearch(IntArray arrayA, IntArray arrayB, long beginA, long endA, long beginB, long endB,
      boolean flip) {

    // Either range may be empty. That case returns before any element is read.
    long sizeA = endA - beginA;
    long sizeB = endB - beginB;

    // Check the sizes of both neighborhoods
    if (sizeA == 0 || sizeB == 0)
      return;

    // Make sure arrayA points to the larger set
    if (sizeA < sizeB) {  // * swap size
      long tmpSize = sizeA;
      sizeA = sizeB;
      sizeB = tmpSize;

      long tmp = beginA; // * swap begin
      beginA = beginB;
      beginB = tmp;

      tmp = endA; // * swap end
      endA = endB;
      endB = tmp;

      IntArray tmpArray = arrayA; // * swap array
      arrayA = arrayB;
      arrayB = tmpArray;

      // The ranges were swapped, so flip is inverted to keep reported positions in the caller's
      // original order.
      flip = !flip;
    }

    // If the smaller set has only one element, binary search this element in the larger set
    if (sizeB == 1) {
      // A single B element needs just one lowerBound in A. Every A copy of that value is then
      // paired with beginB.
      int bN = arrayB.get(beginB);
      long pivotA = BinarySearch.lowerBound(arrayA, beginA, endA, bN);
      if (pivotA < endA && arrayA.get(pivotA) == bN) {
        long firstMatchA = pivotA;
        long lastMatchA = pivotA;

        while (firstMatchA > beginA && bN == arrayA.get(firstMatchA - 1)) {
          --firstMatchA;
        }
        do {
          ++lastMatchA;
        } while (lastMatchA < endA && bN == arrayA.get(lastMatchA));

        for (beginA = firstMatchA; beginA < lastMatchA; beginA++) {
          foundCommonNeighbor(bN, beginA, beginB, flip);
        }
      }
      return;
    }

    // Recursive branch
    if (sizeA >= stopRecursion && sizeA >= sizeB * diffFactor) {
      // Take the median of ARRAYA and binary search ARRAYA median value into ARRAYB
      long pivotA = (endA - beginA) / 2 + beginA;
      // The middle element of A is the pivot, and its lower bound in B splits B the same way.
      int nA = arrayA.get(pivotA);
      long pivotB = BinarySearch.lowerBound(arrayB, beginB, endB, nA);

      // Expand the matching triangle by searching for the neighborhood of the pivots
      long firstMatchA, lastMatchA, firstMatchB, lastMatchB;
      firstMatchA = lastMatchA = pivotA;
      firstMatchB = lastMatchB = pivotB;

      // When pivotB equals endB, every B value is below nA. The right B range is then empty and
      // only the left half recurses.
      if (pivotB != endB) {
        int nB = arrayB.get(pivotB);
        if (nA == nB) { // * at this point we know for sure that the min(pivot)=nA is the common element
          while (firstMatchA > beginA && nA == arrayA.get(firstMatchA - 1)) {
            --firstMatchA;
          }
          do {
            ++lastMatchA;
          } while (lastMatchA < endA && nA == arrayA.get(lastMatchA));

          while (firstMatchB > beginB && nA == arrayB.get(firstMatchB - 1)) {
            --firstMatchB;
          }
          do {
            ++lastMatchB;
          } while (lastMatchB < endB && nA == arrayB.get(lastMatchB));

          for (long i = firstMatchA; i < lastMatchA; i++) {
            for (long j = firstMatchB; j < lastMatchB; j++) {
              foundCommonNeighbor(nA, i, j, flip);
            }
          }
        } else { // * the pivot value of ARRAYA is not present in ARRAYB
          // The pivot value is missing from B. Its run in A is still widened so that the right
          // half starts after every copy of nA.
          while (firstMatchA > beginA && nA == arrayA.get(firstMatchA - 1)) {
            --firstMatchA;
          }
          if (lastMatchA < endA) {
            do {
              ++lastMatchA;
            } while (lastMatchA < endA && nA == arrayA.get(lastMatchA));
          }

          while (firstMatchB > beginB && nA == arrayB.get(firstMatchB - 1)) {
            --firstMatchB;
          }
        }
      }

      // Now, we need to search the left and the right hand side of the matching triangles
      long startLeftA = beginA;
      // Left half pairs values below nA; right half pairs values at or above it. Example: A =
      // [1..8] and B = [2,7] give pivot 5 at index 4 and lowerBound 1. This recurses on A[0,4)
      // with B[0,1), and on A[5,8) with B[1,2).
      long endLeftA = firstMatchA;
      long startRightA = lastMatchA;
      long endRightA = endA;
      long startLeftB = beginB;
      long endLeftB = firstMatchB;
      long startRightB = firstMatchB;
      long endRrightB = endB;
      // A pair of ranges is recursed on only when both are non-empty, since an empty side cannot
      // produce matches.
      if (endLeftB - startLeftB > 0 && endLeftA - startLeftA > 0) {
        doRecursiveBinarySearch(arrayA, arrayB, startLeftA, endLeftA, startLeftB, endLeftB, flip);
      }
      if (endRrightB - startRightB > 0 && endRightA - startRightA > 0) {
        doRecursiveBinarySearch(arrayA, arrayB, startRightA, endRightA, startRightB, endRrightB, flip);
      }
      return;
    }
    // Base case - standard linear search of two small arrays
    doLinearSearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
  }

  void processSmallAndMediumSize(IntArray arrayA, IntArray arrayB, long beginA, long endA, long beginB, long endB,
      boolean flip) {
    // Ranges may arrive in either size order. Each branch below puts the argument to be iterated
    // or split first.
    boolean isSmallA = isSmall(beginA, endA);
    boolean isSmallB = isSmall(beginB, endB);

    // Both small -> linear search
    if (isSmallA && isSmallB) {
      doLinearSearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
    }
    // Standard search A into B (in the worst-case the MaxSmall of A -> Constant)
    else if (isSmallA && !isSmallB) {
      doStandardBinarySearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
    }
    // Standard search B into A (in the worst-case the MaxSmall of B -> Constant)
    else if (!isSmallA && isSmallB) {
      // B is the small range, so it is iterated and searched into A; flip is inverted to match.
      flip = !flip;
      doStandardBinarySearch(arrayB, arrayA, beginB, endB, beginA, endA, flip);
    }
    // Start recursion with the bigger neighborhoods at pivot -> log (ARRAYA)
    else if (endA - beginA > endB - beginB) {
      // Both ranges are large and A is strictly longer, so A is split at its pivot.
      doRecursiveBinarySearch(arrayA, arrayB, beginA, endA, beginB, endB, flip);
    }
    // Start recursion with the bigger neighborhoods at pivot -> log (ARRAYB) (swap arrayA with arrayB)
    else {
      // Equal lengths also reach this branch, which splits B after swapping.
      flip = !flip;
      doRecursiveBinarySearch(arrayB, arrayA, beginB, endB, beginA, endA, flip);
    }
  }

  /**
   * Length is end minus begin, so begin must not exceed end.
   */
  boolean isSmall(long begin, long end) {
    return isSmall(end - begin);
  }

  boolean isSmall(long size) {
    return size < smallThreshold;
  }
}
