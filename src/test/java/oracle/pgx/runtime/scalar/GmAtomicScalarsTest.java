/*
 * Reduces the numbers 1 to 1000 in parallel into atomic scalars, then compares each result with
 * its exact sequential value. A final sequential sequence checks atomicMult and atomicMin on an
 * integer.
 */
package oracle.pgx.runtime.scalar;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

class GmAtomicScalarsTest {

  /** 1..1000 reduced concurrently into each scalar. */
  @Test
  void concurrentReductions() {
    GmAtomicInteger intSum = new GmAtomicInteger();
    GmAtomicLong longMax = new GmAtomicLong(Long.MIN_VALUE);
    GmAtomicFloat floatMin = new GmAtomicFloat(Float.MAX_VALUE);
    GmAtomicDouble doubleSum = new GmAtomicDouble();
    GmAtomicDouble doubleProduct = new GmAtomicDouble(1);
    GmAtomicBoolean all = new GmAtomicBoolean(true);
    GmAtomicBoolean any = new GmAtomicBoolean(false);
    IntStream.rangeClosed(1, 1000).parallel().forEach(i -> {
      intSum.atomicAdd(i);
      longMax.atomicMax(i);
      floatMin.atomicMin(i);
      // 0.5 is exact in binary and every partial sum is exact, so 1000 additions give exactly
      // 500.0 in any order.
      doubleSum.atomicAdd(0.5);
      // Only i from 1 to 10 doubles the product, so the result is 2^10 = 1024.
      doubleProduct.atomicMult(i <= 10 ? 2 : 1);
      all.atomicAnd(i != 500);
      any.atomicOr(i == 500);
    });
    assertEquals(500500, intSum.GET());
    assertEquals(1000L, longMax.GET());
    assertEquals(1f, floatMin.GET());
    assertEquals(500.0, doubleSum.GET());
    assertEquals(1024.0, doubleProduct.GET());
    assertEquals(false, all.GET());
    assertEquals(true, any.GET());
    intSum.SET(3);
    // 3 × -2 = -6, and the minimum of -6 and -7 is -7.
    intSum.atomicMult(-2);
    intSum.atomicMin(-7);
    assertEquals(-7, intSum.GET());
  }
}
