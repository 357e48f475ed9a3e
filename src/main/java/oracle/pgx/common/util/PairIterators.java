package oracle.pgx.common.util;

import java.util.Iterator;
import java.util.List;

/**
 * Iterates over two lists in step.
 */
public final class PairIterators {

  /**
   * Consumes an index and the elements of two lists at that index.
   */
  @FunctionalInterface
  public interface IndexedPairConsumer<A, B> {
    void accept(int index, A first, B second);
  }

  private PairIterators() {
  }

  /**
   * Calls {@code consumer} with each index and the elements of both lists at that index.
   *
   * @throws IllegalArgumentException if the lists differ in size
   */
  public static <A, B> void forEachPairIndexed(List<A> first, List<B> second, IndexedPairConsumer<? super A, ? super B> consumer) {
    // Sizes are checked up front, so the consumer is never called for only part of the pairs.
    if (first.size() != second.size()) {
      throw new IllegalArgumentException(ErrorMessages.getMessage("LIST_SIZES_DIFFER", first.size(), second.size()));
    }
    Iterator<A> firstIterator = first.iterator();
    Iterator<B> secondIterator = second.iterator();
    int i = 0;
    // Iterators are used instead of get(i), so a LinkedList is walked in linear rather than
    // quadratic time.
    while (firstIterator.hasNext()) {
      consumer.accept(i++, firstIterator.next(), secondIterator.next());
    }
  }
}
