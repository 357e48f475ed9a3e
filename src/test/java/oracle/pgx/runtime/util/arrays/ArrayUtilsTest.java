/*
 * Tests the ArrayUtils fill, copy and equality helpers on off-heap and on-heap arrays, along with
 * cloning of the int and long wrapper views and freeing of tracked memory. The runtime is started
 * once before any test and shut down after the last, so all tests share it. Most tests close their
 * arrays through try-with-resources.
 */
package oracle.pgx.runtime.util.arrays;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.util.UnsafeAllocationTracker;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ArrayUtilsTest {

  private static final int SIZE = 100_000;

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void offHeapAndOnHeapArraysAreFilledCopiedAndCompared() {
    DataStructureFactory offHeap = DataStructureFactoryUtils.getDataStructureFactory();
    DataStructureFactory onHeap = DataStructureFactoryUtils.ON_HEAP_FACTORY;
    try (LongArray off = offHeap.allocateLongArray(SIZE);
         LongArray on = onHeap.allocateLongArray(SIZE);
         LongArray offCopy = offHeap.allocateLongArray(SIZE)) {
      ArrayUtils.fillParallel(off, 7L);
      // Overwrites part of the 7-filled array: index 15 lies inside the range and reads 9, while
      // index 0 keeps 7.
      ArrayUtils.fillSequential(off, 9L, 10, 20);
      // Marks the last index, so a copy that stops short of the end fails the check on offCopy.
      off.set(SIZE - 1, -1L);

      ArrayUtils.arrayCopyParallel(off, on);
      // Copies back into a fresh off-heap array, so offCopy matches off only if both copies kept
      // every element.
      ArrayUtils.arrayCopy(on, offCopy);
      assertEquals(7L, on.get(0));
      assertEquals(9L, on.get(15));
      assertEquals(-1L, offCopy.get(SIZE - 1));
      assertTrue(ArrayUtils.arrayEqualsParallel(off, offCopy));
      assertTrue(ArrayUtils.arrayEqualsSequential(off, on));

      // One changed element at index 50000 makes the whole arrays differ.
      offCopy.set(SIZE / 2, 8L);
      assertFalse(ArrayUtils.arrayEqualsParallel(off, offCopy));
      // ranges are compared at the same start in both arrays
      assertTrue(ArrayUtils.arrayEquals(off, offCopy, 0, SIZE / 2));
    }
  }

  @Test
  void copyChecksBoundsAndElementTypes() {
    DataStructureFactory onHeap = DataStructureFactoryUtils.ON_HEAP_FACTORY;
    try (IntArray small = onHeap.allocateIntArray(4);
         IntArray large = onHeap.allocateIntArray(8);
         GenericArray<String> strings = onHeap.allocateGenericArray(4, String.class)) {
      // Copying 4 elements into small from index 1 would write index 4, one past its end.
      assertThrows(IndexOutOfBoundsException.class, () -> ArrayUtils.arrayCopy(large, 0, small, 1, 4));
      // Both arrays have length 4 but hold int and String elements, so the copy is refused on
      // type, not bounds.
      assertThrows(IllegalArgumentException.class, () -> ArrayUtils.arrayCopy(small, strings));
      // arrays of different length are never equal
      assertFalse(ArrayUtils.arrayEquals(small, large, 0, 4));
    }
  }

  @Test
  void cloneOfIntViewOfLongArrayIsIndependent() {
    try (LongArray longs = DataStructureFactoryUtils.ON_HEAP_FACTORY.allocateLongArray(2);
         IntArray copy = new LongArrayToIntArrayWrapper(longs).clone()) {
      // The clone has its own storage, so the backing array still reads zero.
      copy.set(0, 5);
      assertEquals(0L, longs.get(0));
    }
  }

  @Test
  void cloneOfLongViewOfIntArrayIsIndependent() {
    try (IntArray ints = DataStructureFactoryUtils.ON_HEAP_FACTORY.allocateIntArray(2);
         LongArray copy = new IntArrayToLongArrayWrapper(ints).clone()) {
      copy.set(0, 5L);
      assertEquals(0, ints.get(0));
    }
  }

  @Test
  void freedMultiByteArrayLeavesTheAllocationTracker() {
    // A fresh tracker counts only this allocation, so freeing it must bring the count back to
    // zero.
    UnsafeAllocationTracker tracker = new UnsafeAllocationTracker();
    new UnsafeDataStructureFactory(tracker).allocateMultiByteArray(4, 12).free();
    assertEquals(0L, tracker.getAllocatedBytes());
  }
}
