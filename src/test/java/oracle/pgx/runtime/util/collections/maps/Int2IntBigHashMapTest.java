/*
 * Tests the big hash maps from int or long keys to int values. It covers put and get with a
 * default return value, growth far past the expected size, cloning into another factory, equality
 * and hash codes, trimming, and long keys above the int range. The runtime is started once before
 * the tests.
 */
package oracle.pgx.runtime.util.collections.maps;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class Int2IntBigHashMapTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void putGetDefaultAndClone() {
    DataStructureFactory offHeap = DataStructureFactoryUtils.getDataStructureFactory();
    // expected 4 entries, 1000 put: the table grows several times
    try (Int2IntBigHashMap map = new Int2IntBigHashMap(offHeap, 4)) {
      map.defaultReturnValue(-1);
      for (int key = -500; key < 500; key++) {
        // Keys are key * 7 from -3500 to 3493, all new, so each put returns the default -1.
        assertEquals(-1, map.put(key * 7, key));
      }
      // -3500 is the key written for -500, so the put returns -500 and the size stays at 1000.
      assertEquals(-500, map.put(-3500, 42));
      assertEquals(1000, map.size());
      assertEquals(42, map.get(-3500));
      // 3493 = 499 * 7, the last key written.
      assertEquals(499, map.get(3493));
      // 1 is not a multiple of 7, so it is absent and get returns the default.
      assertEquals(-1, map.get(1));
      assertEquals(1000, map.entrySet().size());

      // The copy is made in the on-heap factory. It still equals the off-heap source, hashes alike
      // and keeps the default value of -1.
      try (Int2IntBigHashMap copy = map.clone(DataStructureFactoryUtils.ON_HEAP_FACTORY)) {
        assertEquals(map, copy);
        assertEquals(map.hashCode(), copy.hashCode());
        assertEquals(-1, copy.get(1));
        // Adding a key to the copy leaves the source without it, so the two no longer compare
        // equal.
        copy.put(1, 1);
        assertEquals(-1, map.get(1));
        assertNotEquals(map, copy);
      }

      // trimming rehashes into a smaller table and keeps every entry
      try (Int2IntBigHashMap small = new Int2IntBigHashMap(offHeap, 100_000)) {
        small.put(5, 6);
        small.put(-5, 7);
        // The map was made for 100,000 entries, so trimming down to two entries frees space.
        long before = small.getSizeInBytes();
        small.trim();
        assertEquals(true, small.getSizeInBytes() < before);
        assertEquals(6, small.get(5));
        assertEquals(7, small.get(-5));
      }
    }
  }

  @Test
  void longKeysMapToIntIds() {
    // Three distinct keys go into a map made for 2 entries; two of the keys differ only in the
    // lowest bit above 2^40.
    try (Long2IntBigHashMap map = new Long2IntBigHashMap(DataStructureFactoryUtils.ON_HEAP_FACTORY, 2)) {
      map.defaultReturnValue(-1);
      map.put(1L << 40, 1);
      map.put((1L << 40) + 1, 2);
      map.put(1L << 41, 3);
      assertEquals(1, map.get(1L << 40));
      assertEquals(3, map.get(1L << 41));
      // Key 0 was never written, so get returns the default of -1.
      assertEquals(-1, map.get(0));
      assertEquals(3, map.size());
    }
  }
}
