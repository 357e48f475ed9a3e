package oracle.pgx.runtime.util.collections.lists;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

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
    int n = BigSegmentList.MIN_ELEMENTS_PER_SEGMENT + 100;
    try (BigIntSegmentList list = new BigIntSegmentList(FACTORY)) {
      for (int i = 0; i < n; i++) {
        list.add(i * 3);
      }
      assertEquals(n, list.size());
      assertEquals(2, list.getSegments().size());
      assertEquals(3 * (n - 1), list.get(n - 1));
      assertTrue(list.contains(3 * (n - 50)));
      assertFalse(list.contains(1));

      long expected = 0;
      for (int value : list) {
        assertEquals(expected, value);
        expected += 3;
      }
      assertEquals(3L * n, expected);

      try (BigIntSegmentList copy = list.clone()) {
        assertTrue(list.equals(copy));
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
      doubles.set(4, Double.NaN);

      long sum = 0;
      for (long value : longs) {
        sum += value;
      }
      assertEquals(10, sum);
      DoubleIterator doubleIterator = doubles.iterator();
      assertEquals(3, doubleIterator.skip(3));
      assertEquals(1.5, doubleIterator.nextDouble());
      assertTrue(booleans.iterator().nextBoolean());

      assertTrue(longs.equalsGenericList(Arrays.asList(0L, 1L, 2L, 3L, 4L)));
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
      assertEquals(1, times.getTime(0));
      assertEquals(1L, timestamps.getTimestamp(0));
      assertEquals(1.0, points.getLongitude(0));
    }
  }
}
