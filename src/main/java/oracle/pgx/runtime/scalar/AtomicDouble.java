/*
 * Stores a double as its raw IEEE 754 bits in an AtomicLong, so reads, writes and compare-and-set
 * are all atomic.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicLong;

class AtomicDouble {
  private final AtomicLong bits;

  public AtomicDouble() {
    this.bits = new AtomicLong();
  }

  public AtomicDouble(double val) {
    this.bits = new AtomicLong(Double.doubleToRawLongBits(val));
  }

  public final double get() {
    return Double.longBitsToDouble(bits.get());
  }

  public final void set(double newVal) {
    bits.set(Double.doubleToRawLongBits(newVal));
  }

  /**
   * Compares raw bits rather than numeric values: 0.0 and -0.0 do not match, while a NaN value
   * returned by get matches itself.
   */
  public final boolean compareAndSet(double expect, double update) {
    return bits.compareAndSet(Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
  }
}
