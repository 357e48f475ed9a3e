/*
 * Float scalar property with lock-free add, multiply, min and max. Each of these reads the value,
 * computes the result and retries compare-and-set until no other thread has changed the value in
 * between. Equality and hashing follow Float's bit-based rules on the current value.
 */
package oracle.pgx.runtime.scalar;

import oracle.pgx.common.Mutable;

/**
 * A scalar type of property of kind float.
 */
public final class GmAtomicFloat extends AtomicFloat implements Mutable<Float> {
  public GmAtomicFloat() {
    this(0f);
  }

  public GmAtomicFloat(float initVal) {
    super(initVal);
  }

  public void atomicAdd(float val) {
    // Adding zero leaves the number unchanged, so no write is done.
    if (val == 0f) {
      return;
    }

    float oldVal;
    float newVal;
    // Example: stored 1.5f and val 2f give 3.0f; if another thread stored 2.0f in the meantime,
    // the swap fails and the next pass computes 4.0f.
    do {
      oldVal = get();
      newVal = oldVal + val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMult(float val) {
    if (val == 1f) {
      return;
    }

    float oldVal;
    float newVal;
    do {
      oldVal = get();
      newVal = oldVal * val;
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMin(float val) {
    float oldVal;
    float newVal;
    do {
      oldVal = get();
      newVal = Math.min(oldVal, val);
      // When the stored value is already the maximum, nothing needs writing, so the loop exits.
      if (oldVal == newVal) {
        break;
      }
    }
    while (!compareAndSet(oldVal, newVal));
  }

  public void atomicMax(float val) {
    float oldVal;
    float newVal;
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
    return Float.hashCode(get());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GmAtomicFloat) {
      GmAtomicFloat other = (GmAtomicFloat) o;
      // floatToIntBits makes NaN equal to NaN and tells 0.0f from -0.0f, which matches
      // Float.hashCode.
      return Float.floatToIntBits(get()) == Float.floatToIntBits(other.get());
    }
    return false;
  }

  public long getSizeInBytes() {
    return (16 + 12);
  }

  @Override
  public void SET(Float t) {
    // Unboxing a null argument throws NullPointerException.
    this.set(t);
  }

  @Override
  public Float GET() {
    return this.get();
  }
}
