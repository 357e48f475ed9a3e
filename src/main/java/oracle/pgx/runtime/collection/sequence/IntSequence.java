package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.ints.IntIterator;

import oracle.pgx.runtime.collection.IntCollection;

public interface IntSequence extends IntCollection {

  /**
   * @return The first element of the sequence, without removing it.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  int front();

  /**
   * @return The last element of the sequence, without removing it.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  int back();

  /** Add element at the front of the sequence. */
  void pushFront(int element);

  /** Add element at the back of the sequence. */
  void pushBack(int element);

  /**
   * @return Remove and return the first element of the sequence.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  int popFront();

  /**
   * @return Remove and return the last element of the sequence.
   *
   * @throws NoSuchElementException
   *   If the sequence is empty.
   */
  int popBack();

  /** @return An iterator that traverse the sequence in reverse order */
  IntIterator reverseIterator();

  @Override
  IntSequence clone();

  /**
   * Push and pop both act on the back, so this pair gives stack order.
   */
  default void push(int element) {
    pushBack(element);
  }

  default int pop() {
    return popBack();
  }

  /**
   * Adding always appends at the back and always reports a change.
   */
  @Override
  default boolean add(int element) {
    pushBack(element);
    return true;
  }

}
