/*
 * Boolean scalar property built on AtomicBoolean. It adds AND and OR updates, equality and hashing
 * by the current value, and the Mutable GET/SET accessors.
 */
package oracle.pgx.runtime.scalar;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.common.Mutable;

/**
 * A scalar type of property of kind boolean.
 */
public final class GmAtomicBoolean extends AtomicBoolean implements Mutable<Boolean> {
  public GmAtomicBoolean() {
    this(false);
  }

  public GmAtomicBoolean(boolean initVal) {
    super(initVal);
  }

  /**
   * Writes only when the value must change: AND with false turns true into false, and AND with
   * true leaves the value as it is.
   */
  public void atomicAnd(boolean newVal) {
    if (!newVal && get()) {
      set(false);
    }
  }

  /**
   * Writes only when the value must change: OR with true turns false into true, and OR with false
   * leaves the value as it is.
   */
  public void atomicOr(boolean newVal) {
    if (newVal && !get()) {
      set(true);
    }
  }

  @Override
  public int hashCode() {
    // Hash and equality both read the current value, so they change whenever the value does.
    return Boolean.hashCode(get());
  }

  @Override
  public boolean equals(Object o) {
    if (o instanceof GmAtomicBoolean) {
      GmAtomicBoolean other = (GmAtomicBoolean) o;
      return get() == other.get();
    }
    return false;
  }

  public long getSizeInBytes() {
    return (16 + 9);
  }

  @Override
  public void SET(Boolean t) {
    this.set(t);
  }

  @Override
  public Boolean GET() {
    return this.get();
  }
}
