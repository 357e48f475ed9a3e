/*
 * Wraps an int that starts at 0 and is read and replaced through get and set, without
 * synchronization.
 */
package oracle.pgx.common;

/**
 * A mutable int holder.
 */
public final class MutableInteger {

  private int value;

  public int get() {
    return value;
  }

  public void set(int value) {
    this.value = value;
  }

  @Override
  public String toString() {
    return Integer.toString(value);
  }
}
