/*
 * Stores longs in a circular array whose length is always a power of two, so every index wraps by
 * masking with length - 1. head is the slot of the first element and tail the slot just past the
 * last, with head == tail meaning empty. Both pushes double the array as soon as an insert makes
 * the indices meet, so at rest one slot stays free; pops and clear only move the indices, while
 * remove shifts part of the ring.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * {@link LongArrayDeque} is fast
 * {@link java.util.ArrayDeque} implementation for unboxed {@code long}s.
 */
public class LongArrayDeque implements LongSequence, MutableCollection<Long> {
  private static final int MINIMAL_SIZE = 8;
  private static final int DEFAULT_SIZE = 32;

  private long[] elements;
  private int head;
  private int tail;

  public LongArrayDeque() {
    this(DEFAULT_SIZE);
  }

  /**
   * Rounds the request up to a power of two, e.g. 20 becomes 32 and 3 becomes 8.
   */
  public LongArrayDeque(int size) {
    elements = new long[nextPowerOfTwo(size)];
    head = 0;
    tail = 0;
  }

  public LongArrayDeque(LongArrayDeque other) {
    elements = Arrays.copyOf(other.elements, other.elements.length);
    head = other.head;
    tail = other.tail;
  }

  @Override
  public long front() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return elements[head];
  }

  @Override
  public long back() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return elements[previousIndex(tail)];
  }

  @Override
  public void pushFront(long element) {
    // head steps back into a free slot; landing on tail means every slot is now full, so the array
    // doubles at once.
    head = previousIndex(head);
    elements[head] = element;
    if (head == tail) {
      doubleCapacity();
    }
  }

  @Override
  public void pushBack(long element) {
    elements[tail] = element;
    tail = nextIndex(tail);
    if (tail == head) {
      doubleCapacity();
    }
  }

  @Override
  public long popFront() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    long result = elements[head];
    head = nextIndex(head);
    return result;
  }

  @Override
  public long popBack() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    // tail is one past the last element, so it moves back before the read.
    tail = previousIndex(tail);
    return elements[tail];
  }

  @Override
  public boolean remove(long element) {
    int i = head;
    while (i != tail && element != elements[i]) {
      i = nextIndex(i);
    }
    if (i == tail) {
      return false;
    }
    delete(i);
    return true;
  }

  @Override
  public long size() {
    // Masking handles wrap-around: with length 8, head 6 and tail 2, (2 - 6) & 7 = 4, the slots 6,
    // 7, 0 and 1.
    return (tail - head) & (elements.length - 1);
  }

  @Override
  public void clear() {
    // Old values stay in the array; they are unreachable once the indices match.
    head = 0;
    tail = 0;
  }

  @Override
  public int hashCode() {
    // Constant hash code, consistent with equals.
    return 42;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (!(o instanceof LongArrayDeque)) {
      return false;
    }
    LongArrayDeque other = (LongArrayDeque) o;
    // Compares in logical order from head, so equal contents at different physical offsets are
    // equal; matching sizes keep iterator2 from running out first.
    if (size() != other.size()) {
      return false;
    }
    LongIterator iterator1 = iterator();
    LongIterator iterator2 = other.iterator();
    while (iterator1.hasNext()) {
      if (iterator1.nextLong() != iterator2.nextLong()) {
        return false;
      }
    }
    assert iterator1.hasNext() == iterator2.hasNext();
    return true;
  }

  @Override
  public LongArrayDeque clone() {
    return new LongArrayDeque(this);
  }

  @Override
  public LongIterator iterator() {
    return new ForwardIterator();
  }

  @Override
  public LongIterator reverseIterator() {
    return new ReverseIterator();
  }

  private final class ForwardIterator implements LongIterator {
    private final int end;
    private int pointer;

    private ForwardIterator() {
      end = tail;
      pointer = head;
    }

    @Override
    public boolean hasNext() {
      return pointer != end;
    }

    @Override
    public long nextLong() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      long result = elements[pointer];
      pointer = nextIndex(pointer);
      return result;
    }
  }

  private final class ReverseIterator implements LongIterator {
    private final int end;
    private int pointer;

    private ReverseIterator() {
      end = head;
      // Starts one past the last element and steps back before each read, stopping on reaching
      // head.
      pointer = tail;
    }

    @Override
    public boolean hasNext() {
      return pointer != end;
    }

    @Override
    public long nextLong() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      pointer = previousIndex(pointer);
      return elements[pointer];
    }
  }

  /**
   * Closes the gap at i by shifting the shorter side by one slot, then moves head forward or tail
   * back. front counts elements before i and back the slots from i to tail: with length 8, head 6,
   * tail 3 and i 7, front is 1 and back is (3 - 7) & 7 = 4, so slot 6 moves to 7 and head becomes
   * 7.
   */
  private void delete(int i) {
    int mask = elements.length - 1;
    int front = (i - head) & mask;
    int back = (tail - i) & mask;
    if (front < back) {
      if (head <= i) {
        System.arraycopy(elements, head, elements, head + 1, front);
      } else {
        // The front part wraps: shift slots 0 to i - 1 right, carry the last slot into slot 0,
        // then shift from head to the end right.
        System.arraycopy(elements, 0, elements, 1, i);
        elements[0] = elements[mask];
        System.arraycopy(elements, head, elements, head + 1, mask - head);
      }
      head = nextIndex(head);
    } else if (i < tail) {
      // Nothing after i wraps, so one left shift suffices, and tail > i keeps tail-- in range.
      System.arraycopy(elements, i + 1, elements, i, back);
      tail--;
    } else {
      // The back part wraps: shift the slots after i to the end left, bring slot 0 into the last
      // slot, then shift the start left.
      System.arraycopy(elements, i + 1, elements, i, mask - i);
      elements[mask] = elements[0];
      System.arraycopy(elements, 1, elements, 0, tail);
      tail = previousIndex(tail);
    }
  }

  /**
   * Runs only when head meets tail, so all n slots are full. The run from head to the end goes
   * first and the run before head follows, restoring logical order: with n 8 and head 3, slots 3
   * to 7 land at 0 to 4 and slots 0 to 2 at 5 to 7, giving head 0 and tail 8.
   */
  private void doubleCapacity() {
    assert head == tail : "head: " + head + " tail: " + tail;
    int p = head;
    int n = elements.length;
    int r = n - p; // number of elements to the right of p
    int newCapacity = Math.multiplyExact(n, 2); // Also sets max
                                                // array size.
    long[] newArray = new long[newCapacity];
    System.arraycopy(elements, p, newArray, 0, r);
    System.arraycopy(elements, 0, newArray, r, p);
    head = 0;
    tail = elements.length;
    elements = newArray;
  }

  private int nextIndex(int pointer) {
    return (pointer + 1) & (elements.length - 1);
  }

  private int previousIndex(int pointer) {
    return (pointer - 1) & (elements.length - 1);
  }

  /**
   * Doubles from 8 until reaching at least n, e.g. 33 gives 64.
   */
  private static int nextPowerOfTwo(int n) {
    int power = MINIMAL_SIZE;
    while (power < n) {
      power <<= 1;
    }
    return power;
  }

}
