/*
 * Finds the common neighbors of two lists, A and B, and reports each one. setSourceA sets the
 * array holding both lists' source ranges, and setSourceB sets the array holding both lists'
 * materialized ranges. Call both before setMinValue or any search, since those read both arrays.
 * startSearch splits the larger list at a pivot and binary-searches the pivot id in the smaller
 * list, switching to a linear merge when the lists are short or close in size. Every hit passes
 * through a wrapper context that maps the id and, unless optimizable, drops ids below the stored
 * minimum; startOptimizedSearch and setMinValueOptimized hand two of the ranges to
 * CommonNeighborAux instead.
 */
package oracle.pgx.runtime.commonneighbor;

import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDeltaUtils;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.vertexkeymapping.EfficientMapper;

/**
 * Intersects two neighbor lists, each split into a sorted source range and a sorted materialized
 * range that are merged on the fly by always taking the smaller head. Materialized entries marked
 * in the highest bit are removals: neither they nor the source entries they cancel are common
 * neighbors, as in {@link GmGraphWithDeltaUtils#mergeSourceWithMaterialized}. Each found id is
 * passed to the wrapped context.
 */
public final class DeltaCommonNeighborIterator implements LocalCommonNeighborContext {

  /**
   * Array indexed by the source ranges of both lists; only setSourceA assigns it.
   */
  private IntArray sourceIdx;
  /**
   * Array indexed by the materialized ranges of both lists; only setSourceB assigns it.
   */
  private IntArray materializedIdx;

  /**
   * Half-open ranges of list A; setMinValue moves the begins forward when optimizable.
   */
  private long aSourceBegin;
  private long aSourceEnd;
  private long aMaterializedBegin;
  private long aMaterializedEnd;

  /**
   * Half-open ranges of list B, under the same rules as list A's.
   */
  private long bSourceBegin;
  private long bSourceEnd;
  private long bMaterializedBegin;
  private long bMaterializedEnd;

  /**
   * Last value given to setMinValue or setMinValueOptimized; the wrapper context reads it each
   * time an id is reported.
   */
  private int min;

  /**
   * Thresholds that decide between splitting and linear merging; they are also handed to the
   * helper.
   */
  private final int stopRecursion;
  private final int smallThreshold;
  private final int diffFactor;

  /**
   * When true, the minimum is applied by trimming range starts; when false, by filtering each
   * mapped id in the wrapper.
   */
  private boolean optimizable;

  /**
   * This is the wrapper built in the constructor, not the caller's context, and every report from
   * this class passes through it.
   */
  private final CommonNeighborContext context;
  private final CommonNeighborAux aux;

  public DeltaCommonNeighborIterator(EfficientMapper denseToSparseMapper, boolean optimizable,
      CommonNeighborContext context, int stopRecursionTH, int smallTH, int diffFactor) {
    this.optimizable = optimizable;
    this.stopRecursion = stopRecursionTH;
    this.smallThreshold = smallTH;
    this.diffFactor = diffFactor;

    this.context = new CommonNeighborContext() {
      @Override
      public void next(int commonNeighborMergedId) {
        // Found ids are merged ids, and each is mapped before it is filtered or forwarded.
        int commonNeighborDenseId = denseToSparseMapper.idToIntKey(commonNeighborMergedId);

        // Without a monotonic mapping, trimming merged ranges cannot enforce the minimum, so the
        // mapped id is checked instead: with min 5, a mapped 7 is forwarded and a mapped 3 is
        // dropped. min here is this instance's field, read at call time, while optimizable and
        // context are the captured constructor parameters.
        if (optimizable || commonNeighborDenseId >= min) {
          context.next(commonNeighborDenseId);
        }
      }

      @Override
      public void nextFull(int n, long srcEdgeId, long dstEdgeId) {

      }
    };

    // The helper reports through the same wrapper, so optimized searches get the same mapping and
    // filtering.
    this.aux = new CommonNeighborAux(this.context, stopRecursion, smallThreshold, diffFactor);
  }

  public DeltaCommonNeighborIterator(EfficientMapper denseToSparseMapper, boolean optimizable, CommonNeighborContext context,
      RuntimeConfig runtimeConfig) {
    // The thresholds come from the runtime configuration's defaults.
    this(denseToSparseMapper, optimizable, context, runtimeConfig.getCniStopRecursionDefault(), runtimeConfig.getCniSmallDefault(), runtimeConfig.getCniDiffFactorDefault());
  }

  /**
   * Tells whether a list's merged head is its source head. It returns true when the source head is
   * at most the materialized head with its mark stripped, or when only source entries remain; it
   * returns false when the source range is empty.
   */
  private boolean curElemFromSource(long sourceBegin, long sourceEnd, long materializedBegin, long materializedEnd) {
    if (sourceBegin < sourceEnd && materializedBegin < materializedEnd) {
      int sourceMergedId = sourceIdx.get(sourceBegin);
      int addedMergedId = GmGraphWithDeltaUtils.getValueFromMarkedPointer(materializedIdx.get(materializedBegin));
      // Ties go to the source, so a source id is visited before its cancelling mark, and isRemoved
      // then finds that mark at the materialized head. For source [3, 8] and materialized [marked
      // 3], both 3s are skipped.
      if (sourceMergedId <= addedMergedId) {
        return true;
      }
    } else if (sourceBegin < sourceEnd) {
      return true;
    }
    return false;
  }

  /**
   * sourceIdx is also the array behind list B's source range.
   */
  public void setSourceA(IntArray sourceIdx, long sourceBegin, long sourceEnd, long matBegin, long matEnd) {
    this.sourceIdx = sourceIdx;
    this.aSourceBegin = sourceBegin;
    this.aSourceEnd = sourceEnd;
    this.aMaterializedBegin = matBegin;
    this.aMaterializedEnd = matEnd;
  }

  /**
   * materializedIdx is also the array behind list A's materialized range.
   */
  public void setSourceB(IntArray materializedIdx, long sourceBegin, long sourceEnd, long matBegin, long matEnd) {
    this.materializedIdx = materializedIdx;
    this.bSourceBegin = sourceBegin;
    this.bSourceEnd = sourceEnd;
    this.bMaterializedBegin = matBegin;
    this.bMaterializedEnd = matEnd;
  }

  public void setMinValue(int value) {
    // Each begin moves to the first entry not below value. Materialized entries are compared
    // without their mark, so a removal of an id at or above value is kept.
    if (optimizable) {
      aSourceBegin = BinarySearch.lowerBound(sourceIdx, aSourceBegin, aSourceEnd, value);
      aMaterializedBegin = lowerBoundMaterialized(aMaterializedBegin, aMaterializedEnd, value);

      bSourceBegin = BinarySearch.lowerBound(sourceIdx, bSourceBegin, bSourceEnd, value);
      bMaterializedBegin = lowerBoundMaterialized(bMaterializedBegin, bMaterializedEnd, value);
    }

    assert (aSourceBegin >= 0 && aSourceBegin <= sourceIdx.length());
    assert (aSourceEnd >= 0 && aSourceEnd <= sourceIdx.length());
    assert (aMaterializedBegin >= 0 && aMaterializedBegin <= materializedIdx.length());
    assert (aMaterializedEnd >= 0 && aMaterializedEnd <= materializedIdx.length());

    assert (bSourceBegin >= 0 && bSourceBegin <= sourceIdx.length());
    assert (bSourceEnd >= 0 && bSourceEnd <= sourceIdx.length());
    assert (bMaterializedBegin >= 0 && bMaterializedBegin <= materializedIdx.length());
    assert (bMaterializedEnd >= 0 && bMaterializedEnd <= materializedIdx.length());
    // The minimum is stored in both modes; the wrapper consults it only when not optimizable.
    min = value;
  }

  /**
   * Edge positions are reported in the caller's A-then-B order. flip is true when the recursion
   * has swapped the lists an odd number of times.
   */
  private void foundCommonNeighbor(int commonNeighbor, long edgeId1, long edgeId2, boolean flip) {
    context.next(commonNeighbor);

    if (flip) {
      context.nextFull(commonNeighbor, edgeId2, edgeId1);
    } else {
      context.nextFull(commonNeighbor, edgeId1, edgeId2);
    }
  }

  public void startSearch() {
    boolean flip = false;
    // The head flags are computed once here; each search step then keeps them current.
    boolean aCurElemFromSource = curElemFromSource(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd);
    boolean bCurElemFromSource = curElemFromSource(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd);

    doRecursiveBinarySearch(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd, bSourceBegin, bSourceEnd,
        bMaterializedBegin, bMaterializedEnd, aCurElemFromSource, bCurElemFromSource, flip, 0);
  }

  /**
   * Counts raw entries, including removal marks and cancelled source ids, so it bounds the real
   * neighbor count from above: 2 source entries and 1 materialized entry give 3.
   */
  private static long numNeighbors(long sourceCur, long sourceEnd, long materializedCur, long materializedEnd) {
    return sourceEnd - sourceCur + (materializedEnd - materializedCur);
  }

  /**
   * A list is exhausted only when both of its ranges are.
   */
  private static boolean reachedEnd(long sourceCur, long sourceEnd, long materializedCur, long materializedEnd) {
    assert sourceCur <= sourceEnd;
    assert materializedCur <= materializedEnd;
    return sourceCur == sourceEnd && materializedCur == materializedEnd;
  }

  /**
   * Returns the merged head's id with any removal mark stripped.
   */
  private int getNbr(long sourceCur, long materializedCur, boolean curElemFromSource) {
    return curElemFromSource ? sourceIdx.get(sourceCur)
        : GmGraphWithDeltaUtils.getValueFromMarkedPointer(materializedIdx.get(materializedCur));
  }

  /**
   * Tells whether the merged head is no neighbor: a removal mark, or a source entry that the mark
   * at the materialized head cancels.
   */
  private boolean isRemoved(long sourceCur, long materializedCur, long materializedEnd, boolean curElemFromSource) {
    if (!curElemFromSource) {
      return GmGraphWithDeltaUtils.isHighestBitSet(materializedIdx.get(materializedCur));
    }
    // A source head counts as cancelled only when the materialized head holds its marked copy.
    // Sorting by stripped id, plus the tie rule in curElemFromSource, places that copy there.
    return materializedCur < materializedEnd
        && materializedIdx.get(materializedCur) == GmGraphWithDeltaUtils.setHighestBit(sourceIdx.get(sourceCur));
  }

  /**
   * BinarySearch.lowerBound on the materialized array, comparing ids with their removal mark
   * stripped.
   */
  private long lowerBoundMaterialized(long first, long last, int key) {
    while (first < last) {
      // The unsigned shift keeps the midpoint correct even if the sum wraps past the long sign
      // bit.
      long middle = (first + last) >>> 1;
      if (GmGraphWithDeltaUtils.getValueFromMarkedPointer(materializedIdx.get(middle)) < key) {
        first = middle + 1;
      } else {
        last = middle;
      }
    }
    return first;
  }

  /**
   * Returns the merged head's position in its own array, which is reported as the edge position.
   */
  private long getIdx(long sourceCur, long materializedCur, boolean curElemFromSource) {
    return curElemFromSource ? sourceCur : materializedCur;
  }

  private void doRecursiveBinarySearch(long aSourceBegin, long aSourceEnd, long aMaterializedBegin,
      long aMaterializedEnd, long bSourceBegin, long bSourceEnd, long bMaterializedBegin, long bMaterializedEnd,
      boolean aCurElemFromSource, boolean bCurElemFromSource, boolean flip, int level) {

    // Sizes count raw entries, so a list made only of removals still takes part and is filtered
    // when a match is found.
    long sizeA = numNeighbors(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd);
    long sizeB = numNeighbors(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd);

    if (sizeA == 0 || sizeB == 0) {
      return;
    }

    // Swaps the lists so A is always the larger one; flip records the swap so edge positions keep
    // their order.
    if (sizeA < sizeB) {
      long tmp;

      tmp = aSourceBegin;
      aSourceBegin = bSourceBegin;
      bSourceBegin = tmp;

      tmp = aSourceEnd;
      aSourceEnd = bSourceEnd;
      bSourceEnd = tmp;

      tmp = aMaterializedBegin;
      aMaterializedBegin = bMaterializedBegin;
      bMaterializedBegin = tmp;

      tmp = aMaterializedEnd;
      aMaterializedEnd = bMaterializedEnd;
      bMaterializedEnd = tmp;

      boolean tmp2;
      tmp2 = aCurElemFromSource;
      aCurElemFromSource = bCurElemFromSource;
      bCurElemFromSource = tmp2;

      flip = !flip;

      long t = sizeA;
      sizeA = sizeB;
      sizeB = t;
    }

    // A single B entry is looked up in both of A's ranges. For A source [2, 5, 9] and materialized
    // [4], b = 5 lands on source position 1 while the materialized range is exhausted, so 5 is
    // reported with source position 1.
    if (sizeB == 1) {
      // A removal in B cannot be a common neighbor. A one-entry source head cannot be cancelled
      // here, because its materialized range is empty.
      if (isRemoved(bSourceBegin, bMaterializedBegin, bMaterializedEnd, bCurElemFromSource)) {
        return;
      }
      int bN = getNbr(bSourceBegin, bMaterializedBegin, bCurElemFromSource);
      aSourceBegin = BinarySearch.lowerBound(sourceIdx, aSourceBegin, aSourceEnd, bN);
      aMaterializedBegin = lowerBoundMaterialized(aMaterializedBegin, aMaterializedEnd, bN);
      // A cancelled source match falls through to the raw test below, which a marked entry fails.
      if ((aSourceBegin < aSourceEnd && sourceIdx.get(aSourceBegin) == bN)
          && !isRemoved(aSourceBegin, aMaterializedBegin, aMaterializedEnd, true)) {
        foundCommonNeighbor(bN, aSourceBegin, getIdx(bSourceBegin, bMaterializedBegin, bCurElemFromSource), flip);
      } else if (aMaterializedBegin < aMaterializedEnd && materializedIdx.get(aMaterializedBegin) == bN) {
        foundCommonNeighbor(bN, aMaterializedBegin, getIdx(bSourceBegin, bMaterializedBegin, bCurElemFromSource), flip);
      }
    } else if (sizeA < stopRecursion || sizeA < sizeB * diffFactor) {
      doLinearSearch(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd, bSourceBegin, bSourceEnd,
          bMaterializedBegin, bMaterializedEnd, aCurElemFromSource, bCurElemFromSource, flip);
    } else {
      long aSourcePivot;
      long aMaterializedPivot;
      // The pivot is the midpoint of A's longer range, and the other range is split at its first
      // entry not below the pivot id, so both ranges divide at the same id. For source [1, 4, 7,
      // 9] and materialized [3, 8], the pivots are source position 2 (7) and materialized position
      // 1 (8).
      if ((aSourceEnd - aSourceBegin) > (aMaterializedEnd - aMaterializedBegin)) {
        aSourcePivot = ((aSourceEnd - aSourceBegin) >> 1) + aSourceBegin;
        if (aSourcePivot != aSourceEnd) {
          int sourceNbr = sourceIdx.get(aSourcePivot);
          aMaterializedPivot = lowerBoundMaterialized(aMaterializedBegin, aMaterializedEnd, sourceNbr);
        } else {
          aMaterializedPivot = ((aMaterializedEnd - aMaterializedBegin) >> 1) + aMaterializedBegin;
        }
      } else {
        aMaterializedPivot = ((aMaterializedEnd - aMaterializedBegin) >> 1) + aMaterializedBegin;
        if (aMaterializedPivot != aMaterializedEnd) {
          int materializedNbr = GmGraphWithDeltaUtils.getValueFromMarkedPointer(materializedIdx.get(aMaterializedPivot));
          aSourcePivot = BinarySearch.lowerBound(sourceIdx, aSourceBegin, aSourceEnd, materializedNbr);
        } else {
          aSourcePivot = ((aSourceEnd - aSourceBegin) >> 1) + aSourceBegin;
        }
      }

      // The pivot element is the merged head at the two pivot positions, so it is the materialized
      // entry when that one is smaller.
      boolean aPivotFromSource = curElemFromSource(aSourcePivot, aSourceEnd, aMaterializedPivot, aMaterializedEnd);
      int nbrA = getNbr(aSourcePivot, aMaterializedPivot, aPivotFromSource);

      // A's lower half is everything before both pivot positions.
      boolean aLowerCurElemFromSource = curElemFromSource(aSourceBegin, aSourcePivot, aMaterializedBegin,
          aMaterializedPivot);
      long aUpperSourceBegin;
      long aUpperMaterializedBegin;

      // A's upper half skips only the pivot element, in whichever range it came from.
      if (aPivotFromSource) {
        aUpperSourceBegin = aSourcePivot + 1;
        aUpperMaterializedBegin = aMaterializedPivot;
      } else {
        aUpperSourceBegin = aSourcePivot;
        aUpperMaterializedBegin = aMaterializedPivot + 1;
      }

      boolean aUpperCurElemFromSource = curElemFromSource(aUpperSourceBegin, aSourceEnd, aUpperMaterializedBegin,
          aMaterializedEnd);

      // B is split at the first entry not below nbrA in each range; the entries before that form
      // B's lower half.
      long bSourcePivot = BinarySearch.lowerBound(sourceIdx, bSourceBegin, bSourceEnd, nbrA);
      long bMaterializedPivot = lowerBoundMaterialized(bMaterializedBegin, bMaterializedEnd, nbrA);

      boolean bPivotFromSource = curElemFromSource(bSourcePivot, bSourceEnd, bMaterializedPivot, bMaterializedEnd);
      long bLowerSourceEnd = bSourcePivot;
      long bLowerMaterializedEnd = bMaterializedPivot;

      if (!reachedEnd(bSourcePivot, bSourceEnd, bMaterializedPivot, bMaterializedEnd)) {

        int nbrB = getNbr(bSourcePivot, bMaterializedPivot, bPivotFromSource);
        if (nbrB == nbrA) {
          // The match is reported unless either side is a removal or a cancelled source id.
          if (!isRemoved(aSourcePivot, aMaterializedPivot, aMaterializedEnd, aPivotFromSource)
              && !isRemoved(bSourcePivot, bMaterializedPivot, bMaterializedEnd, bPivotFromSource)) {
            foundCommonNeighbor(nbrA, getIdx(aSourcePivot, aMaterializedPivot, aPivotFromSource),
                getIdx(bSourcePivot, bMaterializedPivot, bPivotFromSource), flip);
          }
          // Skips every B entry equal to nbrA, such as a source id and its removal mark, so the
          // upper recursion starts past them. The lower half's ends were fixed before this loop.
          while (!reachedEnd(bSourcePivot, bSourceEnd, bMaterializedPivot, bMaterializedEnd)
              && getNbr(bSourcePivot, bMaterializedPivot, bPivotFromSource) == nbrA) {
            if (bPivotFromSource) {
              assert bSourcePivot < bSourceEnd;
              bSourcePivot++;
            } else {
              assert bMaterializedPivot < bMaterializedEnd;
              bMaterializedPivot++;
            }
            bPivotFromSource = curElemFromSource(bSourcePivot, bSourceEnd, bMaterializedPivot, bMaterializedEnd);
          }
        }
      }

      boolean bLowerCurElemFromSource = curElemFromSource(bSourceBegin, bLowerSourceEnd, bMaterializedBegin,
          bLowerMaterializedEnd);

      // Each half recurses only when both its A part and its B part hold entries. The lower parts
      // hold only ids below nbrA.
      if (numNeighbors(aSourceBegin, aSourcePivot, aMaterializedBegin, aMaterializedPivot) > 0
          && numNeighbors(bSourceBegin, bLowerSourceEnd, bMaterializedBegin, bLowerMaterializedEnd) > 0) {
        doRecursiveBinarySearch(aSourceBegin, aSourcePivot, aMaterializedBegin, aMaterializedPivot, bSourceBegin,
            bLowerSourceEnd, bMaterializedBegin, bLowerMaterializedEnd, aLowerCurElemFromSource,
            bLowerCurElemFromSource, flip, level + 1);
      }

      // The upper call resumes B at the pivots advanced past nbrA, with bPivotFromSource already
      // matching them.
      if (numNeighbors(aSourcePivot, aSourceEnd, aMaterializedPivot, aMaterializedEnd) > 0
          && numNeighbors(bSourcePivot, bSourceEnd, bMaterializedPivot, bMaterializedEnd) > 0) {
        doRecursiveBinarySearch(aUpperSourceBegin, aSourceEnd, aUpperMaterializedBegin, aMaterializedEnd,
            bSourcePivot,
            bSourceEnd, bMaterializedPivot, bMaterializedEnd, aUpperCurElemFromSource, bPivotFromSource, flip,
            level + 1);
      }
    }
  }

  /**
   * Merges both lists in id order, always advancing the smaller head. Both lists must be non-empty
   * on entry, which the recursion's size check ensures, and the merge returns as soon as either
   * list is exhausted.
   */
  private void doLinearSearch(long aSourceBegin, long aSourceEnd, long aMaterializedBegin, long aMaterializedEnd,
      long bSourceBegin,
      long bSourceEnd, long bMaterializedBegin, long bMaterializedEnd, boolean aCurElemFromSource,
      boolean bCurElemFromSource, boolean flip) {
    int a = getNbr(aSourceBegin, aMaterializedBegin, aCurElemFromSource);
    int b = getNbr(bSourceBegin, bMaterializedBegin, bCurElemFromSource);

    while (true) {
      // Example: for A merged as 2, 5, 9 with a mark on 5, and B as 5, 9, the 2 is passed over,
      // the source 5 and the marked 5 are both skipped as removed, and only 9 is reported.
      if (a < b) {
        if (aCurElemFromSource) {
          assert aSourceBegin < aSourceEnd;
          aSourceBegin++;
        } else {
          assert aMaterializedBegin < aMaterializedEnd;
          aMaterializedBegin++;
        }
        aCurElemFromSource = curElemFromSource(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd);
        // The end is checked before the new head is read, because an exhausted list has no head to
        // read.
        if (reachedEnd(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd)) {
          return;
        }
        a = getNbr(aSourceBegin, aMaterializedBegin, aCurElemFromSource);
      } else {
        while (b < a) {
          if (bCurElemFromSource) {
            assert bSourceBegin < bSourceEnd;
            bSourceBegin++;
          } else {
            assert bMaterializedBegin < bMaterializedEnd;
            bMaterializedBegin++;
          }
          bCurElemFromSource = curElemFromSource(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd);
          if (reachedEnd(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd)) {
            return;
          }
          b = getNbr(bSourceBegin, bMaterializedBegin, bCurElemFromSource);
        }
        // Equal heads are reported only if neither is a removal. Both lists then advance by one
        // entry, so duplicate ids pair off one by one.
        while (a == b) {
          if (!isRemoved(aSourceBegin, aMaterializedBegin, aMaterializedEnd, aCurElemFromSource)
              && !isRemoved(bSourceBegin, bMaterializedBegin, bMaterializedEnd, bCurElemFromSource)) {
            foundCommonNeighbor(a, getIdx(aSourceBegin, aMaterializedBegin, aCurElemFromSource),
                getIdx(bSourceBegin, bMaterializedBegin, bCurElemFromSource), flip);
          }
          if (aCurElemFromSource) {
            assert aSourceBegin < aSourceEnd;
            aSourceBegin++;
          } else {
            assert aMaterializedBegin < aMaterializedEnd;
            aMaterializedBegin++;
          }
          aCurElemFromSource = curElemFromSource(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd);

          if (bCurElemFromSource) {
            assert bSourceBegin < bSourceEnd;
            bSourceBegin++;
          } else {
            assert bMaterializedBegin < bMaterializedEnd;
            bMaterializedBegin++;
          }
          bCurElemFromSource = curElemFromSource(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd);
          // Stops once either list is exhausted, since no further match is possible.
          if (reachedEnd(aSourceBegin, aSourceEnd, aMaterializedBegin, aMaterializedEnd)
              || reachedEnd(bSourceBegin, bSourceEnd, bMaterializedBegin, bMaterializedEnd)) {
            return;
          }
          a = getNbr(aSourceBegin, aMaterializedBegin, aCurElemFromSource);
          b = getNbr(bSourceBegin, bMaterializedBegin, bCurElemFromSource);
        }
      }
    }
  }

  /**
   * Passes only A's source range and B's materialized range, together with both arrays, to the
   * helper; the other two ranges are not read. Results reach the caller through the wrapper
   * context.
   */
  public void startOptimizedSearch()
  {
    boolean flip=false;

    aux.doRecursiveBinarySearch(sourceIdx, materializedIdx,
        aSourceBegin, aSourceEnd,
        bMaterializedBegin, bMaterializedEnd, flip);
  }

  /**
   * Counterpart of setMinValue for startOptimizedSearch: it trims only the two ranges that search
   * reads, and it compares the raw stored values in materializedIdx without stripping marks.
   */
  public void setMinValueOptimized(int value)
  {
    if(optimizable)
    {
      aSourceBegin= BinarySearch.lowerBound(sourceIdx, aSourceBegin, aSourceEnd, value);
      bMaterializedBegin= BinarySearch.lowerBound(materializedIdx, bMaterializedBegin, bMaterializedEnd, value);
    }

    min=value;
  }
}
