/*
 * Integer scalar property on AtomicInteger. Addition is a single atomic call, while multiply, min
 * and max retry compare-and-set until no other thread has changed the value between the read and
 * the write.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicInteger;

import oracle.pgx.common.Mutable;

/**
 * A scalar type of property of kind integer.
 */
public final class GmAtomicInteger extends AtomicInteger implements Mutable<Integer> {
  public GmAtomicInteger() {
    this(0);
  }

  public GmAtomicInteger(int initVal) {
    super(initVal);
  }

  public void atomicAdd(int val) {
    // One atomic call, where overflow wraps as in plain int arithmetic.
    addAndGet(val);
  }

  public void atomicMult(int val) {
    // Multiplying by one changes nothing, so the loop is skipped.
    if (val == 1) {
      return;
    }

    int oldVal;
    int newVal;
    do {
      oldVal = get();
      // The product wraps on overflow: for example, 1073741824 * 4 stores 0.
      newVal = oldVal * val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMin(int val) {
    int oldVal;
    int newVal;
    do {
      oldVal = get();
      newVal = Math.min(oldVal, val);
      // When the stored value is already the minimum, nothing needs writing, so the loop exits.
      if (oldVal == newVal) {
        break;
      }
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMax(int val) {
    int oldVal;
    int newVal;
    do {
      oldVal = get();
      newVal = Math.max(oldVal, val);
      if (oldVal == newVal) {
        break;
      }
    }
    while (!compareAndSet(oldVal, newVal));
  }

  @Override
  public int hashCode() {
    return Integer.hashCode(get());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GmAtomicInteger) {
      GmAtomicInteger other = (GmAtomicInteger) o;
      return get() == other.get();
    }
    return false;
  }

  public long getSizeInBytes() {
    return (16 + 12);
  }

  @Override
  public void SET(Integer t) {
    // Unboxing a null argument throws NullPointerException.
    this.set(t);
  }

  @Override
  public Integer GET() {
    return this.get();
  }
}
