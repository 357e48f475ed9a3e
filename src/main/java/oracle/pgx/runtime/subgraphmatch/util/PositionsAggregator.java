/*
 * Holds one position list per thread and presents them, joined in list order, as a single sequence
 * that can be sized, indexed and closed together.
 */
package oracle.pgx.runtime.subgraphmatch.util;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.collections.lists.BigLongSegmentList;

public class PositionsAggregator implements MemoryResource {

  private final List<BigLongSegmentList> positionsList;

  PositionsAggregator(DataStructureFactory dataStructureFactory, int numThreads) {
    this.positionsList = new ArrayList<>();
    for (int i = 0; i < numThreads; i++) {
      positionsList.add(new BigLongSegmentList(dataStructureFactory));
    }
  }

  public long size() {
    long size = 0;
    for (BigLongSegmentList list : positionsList) {
      size += list.size();
    }
    return size;
  }

  /**
   * Walks the lists, subtracting each one's size until the index falls inside one: with sizes 3,
   * 0, 2, index 4 becomes index 1 of the third list. An index at or past size() runs off the end
   * of the lists. Each call is linear in the number of lists.
   */
  public long get(long index) {
    assert positionsList.size() > 0;
    int i = 0;
    BigLongSegmentList currentList = positionsList.get(i);
    while (index >= currentList.size()) {
      index -= currentList.size();
      currentList = positionsList.get(++i);
    }
    return currentList.get(index);
  }

  BigLongSegmentList getList(int index) {
    return positionsList.get(index);
  }

  @Override
  public void close() {
    AutoCloseableHelper.closeAll(positionsList);
  }
}
