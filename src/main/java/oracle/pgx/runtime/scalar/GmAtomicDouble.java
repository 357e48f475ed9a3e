/*
 * Double scalar property with lock-free add, multiply, min and max. Each of these reads the value,
 * computes the result and retries compare-and-set until no other thread has changed the value in
 * between. Equality and hashing follow Double's bit-based rules on the current value.
 */
package oracle.pgx.runtime.scalar;

import oracle.pgx.common.Mutable;

/**
 * A scalar type of property of kind double.
 */
public final class GmAtomicDouble extends AtomicDouble implements Mutable<Double> {
  public GmAtomicDouble() {
    this(0d);
  }

  public GmAtomicDouble(double initVal) {
    super(initVal);
  }

  public void atomicAdd(double val) {
    // Adding zero leaves the number unchanged, so no write is done.
    if (val == 0d) {
      return;
    }

    double oldVal;
    double newVal;
    // Example: stored 2.5 and val 1.5 give 4.0; if another thread stored 3.0 in the meantime, the
    // swap fails and the next pass computes 4.5.
    do {
      oldVal = get();
      newVal = oldVal + val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMult(double val) {
    if (val == 1d) {
      return;
    }

    double oldVal;
    double newVal;
    do {
      oldVal = get();
      newVal = oldVal * val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMin(double val) {
    double oldVal;
    double newVal;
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

  public void atomicMax(double val) {
    double oldVal;
    double newVal;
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
    return Double.hashCode(get());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GmAtomicDouble) {
      GmAtomicDouble other = (GmAtomicDouble) o;
      // doubleToLongBits makes NaN equal to NaN and tells 0.0 from -0.0, which matches
      // Double.hashCode.
      return Double.doubleToLongBits(get()) == Double.doubleToLongBits(other.get());
    }
    return false;
  }

  public long getSizeInBytes() {
    return (16 + 16);
  }

  @Override
  public void SET(Double t) {
    // Unboxing a null argument throws NullPointerException.
    this.set(t);
  }

  @Override
  public Double GET() {
    return this.get();
  }
}
