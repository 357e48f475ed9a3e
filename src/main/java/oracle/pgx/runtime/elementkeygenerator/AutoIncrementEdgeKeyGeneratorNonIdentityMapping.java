/*
 * Generates edge keys that the old graph does not already use. The constructor copies the graph's
 * edge key array and sorts it. getNextKey then hands out values from the range
 * [currentAvailableValue, maxAvailableValue), and once that range is spent, findNextGap moves it
 * to the next gap between sorted used keys, or past the largest one. close frees the sorted copy.
 */
package oracle.pgx.runtime.elementkeygenerator;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EdgeKeyMappingImpl;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.util.BinarySearch;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.sorting.LongArraySorter;

public class AutoIncrementEdgeKeyGeneratorNonIdentityMapping implements EdgeKeyGenerator {

  private static final long NO_GAP_FOUND = -1L;
  private LongArray usedEdgeKeys;
  private long currentAvailableValue;
  private long maxAvailableValue;
  /**
   * Position in the sorted used keys where the next gap search begins.
   */
  private long currentIndex;
  private final GmGraph oldGraph;


  public AutoIncrementEdgeKeyGeneratorNonIdentityMapping(GmGraph oldGraph) {
    this.oldGraph = oldGraph;
    initialize();
  }

  private void initialize() {
    sortEdgeKeys();

    currentIndex = 0L;
    // Keys are handed out from Long.MIN_VALUE upward: with sorted keys [5, 9] the first range runs
    // from MIN_VALUE up to 5 exclusive, while an empty graph opens the whole range up to
    // Long.MAX_VALUE.
    if (usedEdgeKeys.length() > 0) {
      if (usedEdgeKeys.get(0) != Long.MIN_VALUE) {
        currentAvailableValue = Long.MIN_VALUE;
        maxAvailableValue = usedEdgeKeys.get(0); //already available
      } else {
        currentAvailableValue = usedEdgeKeys.get(0);
        maxAvailableValue = Long.MIN_VALUE; // not available
      }
    } else {
      currentAvailableValue = Long.MIN_VALUE;
      maxAvailableValue = Long.MAX_VALUE;
    }
  }

  private void sortEdgeKeys() {
    LongArray usedEdgeKeys = ((EdgeKeyMappingImpl) oldGraph.getEdgeKeyMapping()).getArray();
    this.usedEdgeKeys = oldGraph.getArrayFactory().allocateLongArray(usedEdgeKeys.length());
    ArrayUtils.arrayCopyParallel(usedEdgeKeys, this.usedEdgeKeys);
    LongArraySorter.parallelMergeSort(this.usedEdgeKeys, 0, this.usedEdgeKeys.length(), Long::compare);
  }

  private long getNextAvailableKey() {
    long nextValue = currentAvailableValue;
    currentAvailableValue++;
    return nextValue;
  }

  /**
   * Moves the available range to the next gap between the sorted used keys, or past the largest used key
   * if there is no gap left.
   */
  private void findNextGap() {
    long gapIndex = BinarySearch.getGapIndex(usedEdgeKeys, currentIndex, usedEdgeKeys.length() - 1);
    if (gapIndex != NO_GAP_FOUND) {
      // found a gap
      currentAvailableValue = usedEdgeKeys.get(gapIndex) + 1;
      maxAvailableValue = usedEdgeKeys.get(gapIndex + 1);
      currentIndex = gapIndex + 1;
    } else {
      // no gap found

      if (currentAvailableValue == Long.MAX_VALUE) {
        throw new IllegalStateException(ErrorMessages.getMessage("COULD_NOT_ASSIGN_IMPLICIT_ID"));
      }

      // With no gap left, keys continue from one past the largest used key up to Long.MAX_VALUE.
      currentAvailableValue = this.usedEdgeKeys.get(this.usedEdgeKeys.length() - 1) + 1;
      maxAvailableValue = Long.MAX_VALUE;
    }
  }

  /**
   * @return next valid key
   */
  @Override
  public long getNextKey() {
    if (currentAvailableValue < maxAvailableValue) {// exclusive bounds since we do +1
      return getNextAvailableKey();
    } else {
      findNextGap();
      return getNextAvailableKey();
    }
  }

  @Override
  public void close() {
    usedEdgeKeys.close();
  }
}
