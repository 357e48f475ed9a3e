/*
 * Tests the big list types made by a data structure factory. It covers segment lists that grow
 * past one segment, typed iterators and skip, element-wise equality against plain Java lists,
 * clones that own their storage and hash like their source, resize after clear, and the on-heap
 * object segment list. Every list except the on-heap one is closed by try-with-resources, and the
 * runtime is started once for the factory.
 */
package oracle.pgx.runtime.util.collections.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.Arrays;

import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BigListTest {

  private static final DataStructureFactory FACTORY = DataStructureFactoryUtils.getDataStructureFactory();

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void segmentListGrowsPastOneSegmentAndReadsBack() {
    // One segment's worth of elements plus 100 forces a second segment that holds the last 100.
    int n = BigSegmentList.MIN_ELEMENTS_PER_SEGMENT + 100;
    try (BigIntSegmentList list = new BigIntSegmentList(FACTORY)) {
      for (int i = 0; i < n; i++) {
        list.add(i * 3);
      }
      assertEquals(n, list.size());
      assertEquals(2, list.getSegments().size());
      // Element i holds 3 * i, so the last one is 3 * (n - 1).
      assertEquals(3 * (n - 1), list.get(n - 1));
      assertTrue(list.contains(3 * (n - 50)));
      assertFalse(list.contains(1));

      long expected = 0;
      for (int value : list) {
        assertEquals(expected, value);
        expected += 3;
      }
      // After n elements the running expectation has advanced to 3 * n, which shows the loop saw
      // every element exactly once and in order.
      assertEquals(3L * n, expected);

      try (BigIntSegmentList copy = list.clone()) {
        assertTrue(list.equals(copy));
        // Changing the clone's last element leaves the original as it was, so the clone has its
        // own segments.
        copy.set(n - 1, -1);
        assertFalse(list.equals(copy));
        assertEquals(3 * (n - 1), list.get(n - 1));
      }
    }
  }

  @Test
  void typedIteratorsAndElementwiseEquality() {
    try (BigLongArrayList longs = new BigLongArrayList(FACTORY);
         BigDoubleSegmentList doubles = new BigDoubleSegmentList(FACTORY);
         BigBooleanSegmentList booleans = new BigBooleanSegmentList(FACTORY)) {
      for (int i = 0; i < 5; i++) {
        longs.add(i);
        doubles.add(i / 2.0);
        booleans.add(i % 2 == 0);
      }
      // Index 4 becomes NaN; the equality check further down still passes, so NaN compares equal
      // to NaN element by element.
      doubles.set(4, Double.NaN);

      long sum = 0;
      for (long value : longs) {
        sum += value;
      }
      assertEquals(10, sum);
      DoubleIterator doubleIterator = doubles.iterator();
      // skip returns how many elements it passed; the next value is element 3, 3 / 2.0 = 1.5.
      assertEquals(3, doubleIterator.skip(3));
      assertEquals(1.5, doubleIterator.nextDouble());
      assertTrue(booleans.iterator().nextBoolean());

      assertTrue(longs.equalsGenericList(Arrays.asList(0L, 1L, 2L, 3L, 4L)));
      // A list one element shorter is not equal.
      assertFalse(longs.equalsGenericList(Arrays.asList(0L, 1L, 2L, 3L)));
      assertTrue(doubles.equalsGenericList(Arrays.asList(0.0, 0.5, 1.0, 1.5, Double.NaN)));
      assertTrue(booleans.equalsGenericList(Arrays.asList(true, false, true, false, true)));
      try (BigDoubleSegmentList copy = doubles.clone()) {
        assertTrue(doubles.equalsBigDoubleList(copy));
      }
    }
  }

  @Test
  void twoListClonesOwnTheirParts() {
    try (TwoListBigTimeWithTimezoneList times = new TwoListBigTimeWithTimezoneList(FACTORY);
         TwoListBigTimestampWithTimezoneList timestamps = new TwoListBigTimestampWithTimezoneList(FACTORY);
         TwoListBigPoint2DList points = new TwoListBigPoint2DList(FACTORY)) {
      // Only the first component of each two-list type is written (time, timestamp, longitude),
      // enough to see whether the clones share it.
      times.addTime(1);
      timestamps.addTimestamp(1L);
      points.addLongitude(1.0);
      try (TwoListBigTimeWithTimezoneList timesCopy = times.clone();
           TwoListBigTimestampWithTimezoneList timestampsCopy = timestamps.clone();
           TwoListBigPoint2DList pointsCopy = points.clone()) {
        timesCopy.setTime(0, 9);
        timestampsCopy.setTimestamp(0, 9L);
        pointsCopy.setLongitude(0, 9.0);
      }
      // The writes to the clones did not reach the originals.
      assertEquals(1, times.getTime(0));
      assertEquals(1L, timestamps.getTimestamp(0));
      assertEquals(1.0, points.getLongitude(0));
    }
  }

  @Test
  void clonesAreEqualAndHashAlike() {
    try (BigStringArrayList strings = new BigStringArrayList(FACTORY);
         BigIntArrayList ints = new BigIntArrayList(FACTORY);
         BigIntSegmentList segmentInts = new BigIntSegmentList(FACTORY)) {
      strings.add("a");
      // A null element is included, so both equals and hashCode must handle nulls.
      strings.add(null);
      for (int i = 0; i < 5; i++) {
        ints.add(i);
        segmentInts.add(i);
      }
      try (BigStringArrayList stringsCopy = strings.clone();
           BigIntArrayList intsCopy = ints.clone();
           BigIntSegmentList segmentIntsCopy = segmentInts.clone()) {
        assertTrue(strings.equals(stringsCopy));
        assertEquals(strings.hashCode(), stringsCopy.hashCode());
        assertTrue(ints.equals(intsCopy));
        assertEquals(ints.hashCode(), intsCopy.hashCode());
        assertTrue(segmentInts.equals(segmentIntsCopy));
        assertEquals(segmentInts.hashCode(), segmentIntsCopy.hashCode());
      }
    }
  }

  @Test
  void resizeAfterClearReadsZerosAndSkipStopsAtTheEnd() {
    int segment = BigSegmentList.MIN_ELEMENTS_PER_SEGMENT;
    // Two full segments plus 100 elements, so the lists reach into a third segment.
    int n = 2 * segment + 100;
    try (BigIntSegmentList ints = new BigIntSegmentList(FACTORY);
         BigLongSegmentList longs = new BigLongSegmentList(FACTORY);
         BigIntSegmentList full = new BigIntSegmentList(FACTORY)) {
      for (int i = 0; i < n; i++) {
        ints.add(7);
        longs.add(7L);
      }
      // clear keeps the segments, so the resize reuses them
      ints.clear();
      longs.clear();
      ints.resize(n, true);
      longs.resize(n, true);
      // The reused segments held 7 before clear, yet after the resize they read 0.
      assertEquals(0, ints.get(segment + 1));
      assertEquals(0L, longs.get(n - 1));

      for (int i = 0; i < segment; i++) {
        full.add(i);
      }
      IntIterator iterator = full.iterator();
      // Asking to skip one more element than the list holds skips only the segment elements that
      // exist and leaves the iterator at the end.
      assertEquals(segment, iterator.skip(segment + 1));
      assertFalse(iterator.hasNext());
    }
  }

  @Test
  void onHeapListAddsAfterCloneAndResize() {
    // The second argument is the initial capacity, 300,000.
    OnHeapBigObjectSegmentList<String> list = new OnHeapBigObjectSegmentList<>(String[]::new, 300_000);
    list.add("a");
    list.add("b");
    // the reserved segments after the first one must not take the clone's adds
    OnHeapBigObjectSegmentList<String> copy = list.clone();
    copy.add("c");
    assertEquals("c", copy.get(2));

    // Resizing to one element drops "b". The next add goes to index 1, so the size is 2 and not 3.
    list.resize(1, false);
    list.add("d");
    assertEquals(2, list.size());
    assertEquals("d", list.get(1));
  }
}
