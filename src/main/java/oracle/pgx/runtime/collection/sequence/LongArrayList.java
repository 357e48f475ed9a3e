/*
 * Adapts a fastutil LongArrayList to LongSequence, with index 0 as the front and the last index as
 * the back. Back operations act at the list end, while pushFront and popFront insert or remove at
 * index 0 and so shift every other element. Every method delegates to the single backing list.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

public class LongArrayList implements LongSequence, MutableCollection<Long> {

  private static final int DEFAULT_SIZE = 16;

  private final it.unimi.dsi.fastutil.longs.LongArrayList content;

  public LongArrayList() {
    this(DEFAULT_SIZE);
  }

  public LongArrayList(int size) {
    this(new it.unimi.dsi.fastutil.longs.LongArrayList(DEFAULT_SIZE));
  }

  /**
   * Wraps a clone of other's backing list rather than the list itself.
   */
  public LongArrayList(LongArrayList other) {
    this(other.content.clone());
  }

  private LongArrayList(it.unimi.dsi.fastutil.longs.LongArrayList content) {
    this.content = content;
  }

  @Override
  public long front() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.getLong(0);

  }

  @Override
  public long back() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.getLong(content.size() - 1);
  }

  @Override
  public void pushFront(long element) {
    content.add(0, element);
  }

  @Override
  public void pushBack(long element) {
    content.push(element);
  }

  @Override
  public long popFront() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.removeLong(0);
  }

  @Override
  public long popBack() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }

    return content.popLong();
  }

  @Override
  public boolean remove(long element) {
    // Removes only the first occurrence and reports whether one was found.
    return content.rem(element);
  }

  @Override
  public void clear() {
    content.clear();
  }

  @Override
  public long size() {
    return content.size();
  }

  @Override
  public LongIterator iterator() {
    return content.iterator();
  }

  @Override
  public LongIterator reverseIterator() {
    return new ReverseIterator();
  }

  @Override
  public int hashCode() {
    return content.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // Any LongArrayList subclass passes this check, so equality rests only on the backing lists
    // holding the same values in the same order.
    if (!(o instanceof LongArrayList)) {
      return false;
    }
    LongArrayList other = (LongArrayList) o;
    return content.equals(other.content);
  }

  @Override
  public LongArrayList clone() {
    return new LongArrayList(this);
  }


  /**
   * Reads the live backing list by index from the end; on an empty list current starts at -1, so
   * hasNext is false at once.
   */
  private final class ReverseIterator implements LongIterator {

    private int current;

    private ReverseIterator() {
      this.current = content.size() - 1;
    }

    @Override
    public boolean hasNext() {
      return this.current >= 0;
    }

    @Override
    public long nextLong() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // The post-decrement returns the current slot and moves one step toward index 0.
      return content.getLong(this.current--);
    }
  }

}
