/*
 * Long scalar property on AtomicLong. Addition is a single atomic call, while multiply, min and
 * max retry compare-and-set until no other thread has changed the value between the read and the
 * write.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.Mutable;

/**
 * A scalar type of property of kind long.
 */
public final class GmAtomicLong extends AtomicLong implements Mutable<Long> {
  public GmAtomicLong() {
    this(0L);
  }

  public GmAtomicLong(long initVal) {
    super(initVal);
  }

  public void atomicAdd(long val) {
    // One atomic call, where overflow wraps: Long.MAX_VALUE plus 1 stores Long.MIN_VALUE.
    addAndGet(val);
  }

  public void atomicMult(long val) {
    // Multiplying by one changes nothing, so the loop is skipped.
    if (val == 1L) {
      return;
    }

    long oldVal;
    long newVal;
    do {
      oldVal = get();
      newVal = oldVal * val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMin(long val) {
    long oldVal;
    long newVal;
    do {
      oldVal = get();
      newVal = Math.min(oldVal, val);
      if (oldVal == newVal) {
        break;
      }
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMax(long val) {
    long oldVal;
    long newVal;
    do {
      oldVal = get();
      newVal = Math.max(oldVal, val);
      // When the stored value is already the maximum, nothing needs writing, so the loop exits.
      if (oldVal == newVal) {
        break;
      }
    }
    while (!compareAndSet(oldVal, newVal));
  }

  @Override
  public int hashCode() {
    // Hash and equality both read the current value, so they change whenever the value does.
    return Long.hashCode(get());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GmAtomicLong) {
      GmAtomicLong other = (GmAtomicLong) o;
      return get() == other.get();
    }
    return false;
  }

  public long getSizeInBytes() {
    return (16 + 16);
  }

  @Override
  public void SET(Long t) {
    // Unboxing a null argument throws NullPointerException.
    this.set(t);
  }

  @Override
  public Long GET() {
    return this.get();
  }
}
