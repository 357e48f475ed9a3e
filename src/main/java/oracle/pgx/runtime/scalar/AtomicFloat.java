/*
 * Stores a float as its raw IEEE 754 bits in an AtomicInteger, so reads, writes and
 * compare-and-set are all atomic.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicInteger;

class AtomicFloat {

  private final AtomicInteger bits;

  public AtomicFloat() {
    this.bits = new AtomicInteger();
  }

  public AtomicFloat(float val) {
    this.bits = new AtomicInteger(Float.floatToRawIntBits(val));
  }

  public final float get() {
    return Float.intBitsToFloat(bits.get());
  }

  public final void set(float newVal) {
    bits.set(Float.floatToRawIntBits(newVal));
  }

  /**
   * Compares raw bits rather than numeric values: 0.0f and -0.0f do not match, while a NaN value
   * returned by get matches itself.
   */
  public final boolean compareAndSet(float expect, float update) {
    return bits.compareAndSet(Float.floatToRawIntBits(expect), Float.floatToRawIntBits(update));
  }
}
