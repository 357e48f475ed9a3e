package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.longs.LongIterator;

import oracle.pgx.runtime.collection.LongCollection;

public interface LongSequence extends LongCollection {

  /**
   * @return The first element of the sequence, without removing it.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  long front();

  /**
   * @return The last element of the sequence, without removing it.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  long back();

  /** Add element at the front of the sequence. */
  void pushFront(long element);

  /** Add element at the back of the sequence. */
  void pushBack(long element);

  /**
   * @return Remove and return the first element of the sequence.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  long popFront();

  /**
   * @return Remove and return the last element of the sequence.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  long popBack();

  /** @return An iterator that traverse the sequence in reverse order */
  LongIterator reverseIterator();

  @Override
  LongSequence clone();

  /**
   * Push and pop both act on the back, so this pair gives stack order.
   */
  default void push(long element) {
    pushBack(element);
  }

  default long pop() {
    return popBack();
  }

  /**
   * Adding always appends at the back and always reports a change.
   */
  @Override
  default boolean add(long element) {
    pushBack(element);
    return true;
  }

}
