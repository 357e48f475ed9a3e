/*
 * Wraps a long, 0 unless given, that callers change in place. The two increment methods differ
 * only in returning the value after or before adding one.
 */
package oracle.pgx.common;

/**
 * A mutable long holder (not thread safe).
 */
public final class MutableLong {

  private long value;

  public MutableLong() {
  }

  public MutableLong(long value) {
    this.value = value;
  }

  public long get() {
    return value;
  }

  public void set(long value) {
    this.value = value;
  }

  public long incrementAndGet() {
    return ++value;
  }

  public long getAndIncrement() {
    return value++;
  }

  @Override
  public String toString() {
    return Long.toString(value);
  }
}
