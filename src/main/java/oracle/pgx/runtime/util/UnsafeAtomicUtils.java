/*
 * Updates an int, long, double or boolean stored at a raw memory address in place. The numeric
 * methods read the value, compute the new one and retry a compare-and-set until no other thread
 * changed the value in between. Add and multiply return at once when the operand leaves the value
 * unchanged, and min and max return as soon as the stored value already wins. atomicAnd only ever
 * writes false and atomicOr only true, each only when the stored value differs.
 */
package oracle.pgx.runtime.util;

import sun.misc.Unsafe;

public final class UnsafeAtomicUtils {

  private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();

  private UnsafeAtomicUtils() {
  }

  public static void atomicAdd(long address, int inc) {
    if (inc == 0) {
      return;
    }

    int oldValue;
    int newValue;
    do {
      // Reread on every pass, so a lost race recomputes from the other thread's value: stored 5,
      // inc 3, another thread writes 7 first, the compare-and-set expecting 5 fails and the next
      // pass writes 10.
      oldValue = UNSAFE.getInt(address);
      // int addition wraps, so Integer.MAX_VALUE plus 1 stores Integer.MIN_VALUE.
      newValue = oldValue + inc;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMult(long address, int mult) {
    if (mult == 1) {
      return;
    }

    int oldValue;
    int newValue;
    do {
      oldValue = UNSAFE.getInt(address);
      newValue = oldValue * mult;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMin(long address, int newVal) {
    int oldValue;
    int newValue;
    do {
      oldValue = UNSAFE.getInt(address);
      newValue = Math.min(oldValue, newVal);
      // Returns without writing when the stored value is already the smaller: stored 2 with newVal
      // 5 returns at once, while stored 9 tries to write 5.
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMax(long address, int newVal) {
    int oldValue;
    int newValue;
    do {
      oldValue = UNSAFE.getInt(address);
      newValue = Math.max(oldValue, newVal);
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicAdd(long address, long inc) {
    if (inc == 0) {
      return;
    }

    long oldValue;
    long newValue;
    do {
      oldValue = UNSAFE.getLong(address);
      newValue = oldValue + inc;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMult(long address, long mult) {
    if (mult == 1) {
      return;
    }

    long oldValue;
    long newValue;
    do {
      oldValue = UNSAFE.getLong(address);
      newValue = oldValue * mult;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMin(long address, long newVal) {
    long oldValue;
    long newValue;
    do {
      oldValue = UNSAFE.getLong(address);
      newValue = Math.min(oldValue, newVal);
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMax(long address, long newVal) {
    long oldValue;
    long newValue;
    do {
      oldValue = UNSAFE.getLong(address);
      newValue = Math.max(oldValue, newVal);
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicAdd(long address, double inc) {
    // Both 0.0 and -0.0 compare equal to 0 and are skipped; a NaN inc is not skipped and makes the
    // sum NaN.
    if (inc == 0) {
      return;
    }

    double oldValue;
    double newValue;
    do {
      oldValue = UNSAFE.getDouble(address);
      newValue = oldValue + inc;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMult(long address, double mult) {
    if (mult == 1.0) {
      return;
    }

    double oldValue;
    double newValue;
    do {
      oldValue = UNSAFE.getDouble(address);
      newValue = oldValue * mult;
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMin(long address, double newVal) {
    double oldValue;
    double newValue;
    do {
      oldValue = UNSAFE.getDouble(address);
      newValue = Math.min(oldValue, newVal);
      // If either side is NaN, Math.min gives NaN and NaN == NaN is false, so this early return is
      // not taken.
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicMax(long address, double newVal) {
    double oldValue;
    double newValue;
    do {
      oldValue = UNSAFE.getDouble(address);
      newValue = Math.max(oldValue, newVal);
      if (oldValue == newValue) {
        return;
      }
    } while (!UnsafeUtils.compareAndSet(address, oldValue, newValue));
  }

  public static void atomicAnd(long address, boolean newVal) {
    // Only a false newVal can change the value, and only while it is true; a true newVal leaves
    // memory untouched.
    if (!newVal && UNSAFE.getBoolean(null, address)) {
      UNSAFE.putBoolean(null, address, false);
    }
  }

  public static void atomicOr(long address, boolean newVal) {
    // Only a true newVal can change the value, and only while it is false.
    if (newVal && !UNSAFE.getBoolean(null, address)) {
      UNSAFE.putBoolean(null, address, true);
    }
  }
}
