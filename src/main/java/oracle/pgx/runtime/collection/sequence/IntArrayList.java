/*
 * Adapts a fastutil IntArrayList to IntSequence, with index 0 as the front and the last index as
 * the back. Back operations act at the list end, while pushFront and popFront insert or remove at
 * index 0 and so shift every other element. Every method delegates to the single backing list.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

public class IntArrayList implements IntSequence, MutableCollection<Integer> {

  private static final int DEFAULT_SIZE = 16;

  private final it.unimi.dsi.fastutil.ints.IntArrayList content;

  public IntArrayList() {
    this(DEFAULT_SIZE);
  }

  public IntArrayList(int size) {
    this(new it.unimi.dsi.fastutil.ints.IntArrayList(DEFAULT_SIZE));
  }

  /**
   * Wraps a clone of other's backing list rather than the list itself.
   */
  public IntArrayList(IntArrayList other) {
    this(other.content.clone());
  }

  private IntArrayList(it.unimi.dsi.fastutil.ints.IntArrayList content) {
    this.content = content;
  }

  @Override
  public int front() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.getInt(0);

  }

  @Override
  public int back() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.getInt(content.size() - 1);
  }

  @Override
  public void pushFront(int element) {
    content.add(0, element);
  }

  @Override
  public void pushBack(int element) {
    content.push(element);
  }

  @Override
  public int popFront() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }
    return content.removeInt(0);
  }

  @Override
  public int popBack() {
    if (isEmpty()) {
      throw new NoSuchElementException();
    }

    return content.popInt();
  }

  @Override
  public boolean remove(int element) {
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
  public IntIterator iterator() {
    return content.iterator();
  }

  @Override
  public IntIterator reverseIterator() {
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
    // Any IntArrayList subclass passes this check, so equality rests only on the backing lists
    // holding the same values in the same order.
    if (!(o instanceof IntArrayList)) {
      return false;
    }
    IntArrayList other = (IntArrayList) o;
    return content.equals(other.content);
  }

  @Override
  public IntArrayList clone() {
    return new IntArrayList(this);
  }


  /**
   * Reads the live backing list by index from the end; on an empty list current starts at -1, so
   * hasNext is false at once.
   */
  private final class ReverseIterator implements IntIterator {

    private int current;

    private ReverseIterator() {
      this.current = content.size() - 1;
    }

    @Override
    public boolean hasNext() {
      return this.current >= 0;
    }

    @Override
    public int nextInt() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      // The post-decrement returns the current slot and moves one step toward index 0.
      return content.getInt(this.current--);
    }
  }
}
