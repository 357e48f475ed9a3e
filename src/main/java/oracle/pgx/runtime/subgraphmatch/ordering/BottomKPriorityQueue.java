package oracle.pgx.runtime.subgraphmatch.ordering;

import java.util.Comparator;
import java.util.PriorityQueue;

import oracle.pgx.common.util.ErrorMessages;

/**
 * Implementation of a Bottom K Priority Queue.
 */

public class BottomKPriorityQueue<E> extends PriorityQueue<E> {

  private static final long serialVersionUID = -7229791411503055811L;

  private final int size;

  private static int checkPositiveInteger(final int value) {
    if (value < 1) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("EXPECTED_POSITIVE_VALUE", value)
      );
    }
    return value;
  }

  /**
   * Creates an instance of {@link BottomKPriorityQueue}.
   *
   * @param size the max size of the priority queue.
   * @param comparator the comparator that will be used to sort the priority queue.
   */
  public BottomKPriorityQueue(final int size, Comparator<? super E> comparator) {
    super(checkPositiveInteger(size), comparator);
    this.size = size;
  }

  /**
   * Keeps the k largest elements according to the comparator. The head is the smallest kept
   * element and is replaced only by a strictly larger one. A rejected element still returns true.
   */
  @Override
  public boolean add(final E e) {
    if (size() < size) {
      // super.offer is called directly because this class's offer throws.
      return super.offer(e);
    }
    if (comparator().compare(peek(), e) < 0) {
      poll();
      return super.offer(e);
    }
    return true;
  }

  @Override
  public boolean offer(E e) {
    // Blocked so elements can only enter through add, which enforces the size bound.
    throw new UnsupportedOperationException();
  }

}
