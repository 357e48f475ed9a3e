/*
 * Tests the synchronized vertex set, sequence and order from VertexCollections, filled at the same
 * time from a Parallel.foreach loop. It also tests element loops that sum a vertex set and a
 * double list. The runtime is started once for the class and stopped after it.
 */
package oracle.pgx.runtime.collection;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.DoubleAdder;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.collection.order.VertexOrder;
import oracle.pgx.runtime.collection.sequence.DoubleArrayList;
import oracle.pgx.runtime.collection.sequence.VertexSequence;
import oracle.pgx.runtime.collection.set.VertexHashSet;
import oracle.pgx.runtime.collection.set.VertexSet;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParallelCollectionsTest {

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  @Test
  void vertexSetSequenceAndOrderFilledFromParallelLoop() {
    VertexSet set = VertexCollections.synchronizedSet();
    VertexSequence sequence = VertexCollections.synchronizedSequence();
    VertexOrder order = VertexCollections.synchronizedOrder();
    Parallel.foreach(new ThreadPool.ForEachInt(0, 1000, 7) {
      @Override
      public void doSegment(int start, int end) {
        for (int i = start; i < end; i++) {
          // The set receives 0 to 99 ten times each, and the sequence receives all 1000 values.
          // The order receives 0 to 49 twenty times each but keeps each value once, so its size is
          // 50.
          set.add(i % 100);
          sequence.pushBack(i);
          order.pushBack(i % 50);
        }
      }
    });
    assertEquals(100, set.size());
    assertEquals(1000, sequence.size());
    assertEquals(50, order.size());

    // The sequence adds 1 per occurrence and the order adds 10. Vertices below 50 must total 11
    // and all others 1, so each value appears exactly once in the sequence and at most once in the
    // order.
    int[] seen = new int[1000];
    for (VertexIterator it = sequence.iterator(); it.hasNext(); ) {
      seen[it.nextVertex()]++;
    }
    for (VertexIterator it = order.iterator(); it.hasNext(); ) {
      seen[it.nextVertex()] += 10;
    }
    for (int v = 0; v < 1000; v++) {
      assertEquals(v < 50 ? 11 : 1, seen[v], "vertex " + v);
    }
  }

  @Test
  void elementLoopsSumTheirCollection() {
    VertexSet vertices = new VertexHashSet();
    DoubleArrayList values = new DoubleArrayList();
    for (int v = 0; v < 5000; v++) {
      vertices.add(v);
      values.pushBack(v / 2.0);
    }
    AtomicLong vertexSum = new AtomicLong();
    Parallel.foreach(new ThreadPool.ForEachIntElement(vertices) {
      @Override
      public void processElement(int element) {
        vertexSum.addAndGet(element);
      }
    });
    DoubleAdder valueSum = new DoubleAdder();
    Parallel.foreach(new ThreadPool.ForEachDoubleElement(values) {
      @Override
      public void processElement(double element) {
        valueSum.add(element);
      }
    });
    // Vertices 0 to 4999 sum to 12,497,500, and the halves sum to half of that, 6,248,750. Every
    // value is a multiple of 0.5, so the double sum comes out exact.
    assertEquals(4999L * 5000 / 2, vertexSum.get());
    assertEquals(4999.0 * 5000 / 4, valueSum.sum());
  }
}
