/*
 * Fills the rows of a caller-supplied two-dimensional array, either with fresh zeroed rows of one
 * length or with copies of another array's rows. The allocateArrayParallel overloads spread row
 * allocation over worker threads through Parallel.foreach. The allocateAndCopyArrayParallel
 * overloads walk the rows on the calling thread and leave parallelism to Parallel.arrayCopy within
 * each row. In both families, dst must already exist and be long enough, and only the outer slots
 * actually written are replaced.
 */
package oracle.pgx.runtime.util.arrays.array2d;

import java.util.Date;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds no instance state, so one instance can serve concurrent callers as long as they pass
 * different dst arrays.
 */
public class Array2DAllocationHelper {
  /**
   * Shared by every overload, which logs one debug line per allocated row.
   */
  private static final Logger LOG = LoggerFactory.getLogger(Array2DAllocationHelper.class);

  /**
   * Sets dst[0] through dst[num-1] to new default-valued rows of length size, for example num 3
   * and size 4 gives three short[4] rows of zeros, while dst[3] onward keeps its old contents; dst
   * shorter than num fails with an index exception, and num 0 allocates nothing.
   */
  public void allocateArrayParallel(int num, final int size, final short[][] dst) {
    // Each index in 0..num is handed to exactly one segment, so no two threads write the same dst
    // slot.
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          // The message is concatenated before the debug check, so this cost is paid for every row
          // even when debug logging is off.
          LOG.debug("Allocated short[" + i + "][" + size + "] array.");
          // Elements start at Java defaults: zero for numeric rows, false for boolean rows and
          // null for reference rows.
          dst[i] = new short[size];
        }
      }
    });
  }

  /**
   * Same row-by-row scheme as the short overload; each new String row holds nulls until filled.
   */
  public void allocateArrayParallel(int num, final int size, final String[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated String[" + i + "][" + size + "] array.");
          dst[i] = new String[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final int[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated int[" + i + "][" + size + "] array.");
          dst[i] = new int[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final double[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated double[" + i + "][" + size + "] array.");
          dst[i] = new double[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final float[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated float[" + i + "][" + size + "] array.");
          dst[i] = new float[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final long[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated long[" + i + "][" + size + "] array.");
          dst[i] = new long[size];
        }
      }
    });
  }

  /**
   * Object rows start as all nulls, like the String and Date overloads.
   */
  public void allocateArrayParallel(int num, final int size, final Object[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated Object[" + i + "][" + size + "] array.");
          dst[i] = new Object[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final boolean[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated boolean[" + i + "][" + size + "] array.");
          dst[i] = new boolean[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final Date[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated Date[" + i + "][" + size + "] array.");
          dst[i] = new Date[size];
        }
      }
    });
  }

  public void allocateArrayParallel(int num, final int size, final byte[][] dst) {
    Parallel.foreach(new ThreadPool.ForEachInt(0, num, 1) {
      @Override
      public void doSegment(int from, int to) throws InterruptedException {
        for (int i = from; i < to; i++) {
          LOG.debug("Allocated byte[" + i + "][" + size + "] array.");
          dst[i] = new byte[size];
        }
      }
    });
  }

  /**
   * Gives dst[i] a new row matching src[i]'s length and copies src[i] into it, for each i below
   * src.length; dst must be at least as long as src, and a null src row fails on its length
   * lookup.
   */
  public void allocateAndCopyArrayParallel(short[][] src, short[][] dst) {
    for (int i = 0; i < src.length; i++) {
      // Sizing from src[i] rather than a fixed width keeps ragged source rows ragged in the copy.
      dst[i] = new short[src[i].length];
      // Rows are processed one after another, so any parallel speedup comes only from copying
      // inside a single row.
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(String[][] src, String[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new String[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(int[][] src, int[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new int[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(double[][] src, double[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new double[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(float[][] src, float[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new float[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(long[][] src, long[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new long[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  /**
   * Follows the same allocate-then-copy order per row as the short overload.
   */
  public void allocateAndCopyArrayParallel(Object[][] src, Object[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new Object[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(boolean[][] src, boolean[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new boolean[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  public void allocateAndCopyArrayParallel(Date[][] src, Date[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new Date[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }

  /**
   * Slots of dst at or beyond src.length are left untouched, so a longer dst keeps its trailing
   * rows.
   */
  public void allocateAndCopyArrayParallel(byte[][] src, byte[][] dst) {
    for (int i = 0; i < src.length; i++) {
      dst[i] = new byte[src[i].length];
      Parallel.arrayCopy(src[i], dst[i]);
    }
  }
}
