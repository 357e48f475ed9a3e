/*
 * Runs array fills, copies and range comparisons in parallel by passing a ThreadPool.ForEachLong
 * to Parallel.foreach. Its doSegment callback receives one from..to segment of the index range and
 * hands it to a per-type filler, a copier or a comparer. Segments may run concurrently, so those
 * delegates are called on disjoint ranges of the same arrays at once. A range comparison shares
 * one AtomicBoolean across all its segments to collect the outcome.
 */
package oracle.pgx.runtime.util.arrays;

import java.util.concurrent.atomic.AtomicBoolean;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.parallel.LoopName;

import org.apache.commons.lang3.NotImplementedException;

final class ParallelArrayUtilsHelper extends ArrayUtilsHelper {

    @Override
    public void fill(IntArray array, int val, long fromIdx, long toIdx) {
        // The allocation check runs on the calling thread, so an unallocated array is rejected
        // before any segment is scheduled.
        assertArrayIsAllocated(array, "array");
        // The filler is looked up once and captured by every segment, rather than looked up again
        // in each segment.
        ArrayFiller filler = getFillerFor(array);
        // The range fromIdx..toIdx is split into segments, and each doSegment call fills only its
        // own from..to part.
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Int")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public void fill(LongArray array, long val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        // The long, short, float, double, generic and boolean variants below follow the same
        // check, lookup and split scheme; only the loop name differs.
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Long")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public void fill(ShortArray array, short val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Short")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public void fill(FloatArray array, float val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Float")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public void fill(DoubleArray array, double val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Double")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public <E> void fill(GenericArray<E> array, E val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Generic")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public void fill(BooleanArray array, boolean val, long fromIdx, long toIdx) {
        assertArrayIsAllocated(array, "array");
        ArrayFiller filler = getFillerFor(array);
        Parallel.foreach(new ThreadPool.ForEachLong(fromIdx, toIdx, null) {
            @Override
            @LoopName("Boolean")
            public void doSegment(long from, long to) throws InterruptedException {
                filler.fill(array, val, from, to);
            }
        });
    }

    @Override
    public <TSrc extends ArrayInterface, TDst extends ArrayInterface> void copy(
            ArrayCopier<TSrc, TDst> copier,
            TSrc source, long sourceIndex,
            TDst dest, long destIndex,
            long length
    ) {
        // Iterates offsets 0..length relative to both start indexes, so each segment shifts its
        // own range.
        Parallel.foreach(new ThreadPool.ForEachLong(length) {

            @Override
            @LoopName("ParallelArrayCopy")
            public void doSegment(long from, long to) throws InterruptedException {
                // Example: with sourceIndex 100 and destIndex 0, segment [0, 50) copies source
                // 100..149 to dest 0..49; the count is to - from.
                copier.copy(source, from + sourceIndex, dest, from + destIndex, to - from);
            }

        });
    }

    @Override
    public <T extends ArrayInterface> boolean arrayRangeEquals(ArrayComparer<T, T> comparer, T source, T dest, long startIndex, long length) {
        // Shared by all segments and starting true; segments only ever write false, so concurrent
        // writes cannot turn a mismatch back into a match.
        AtomicBoolean result = new AtomicBoolean();
        result.set(true);
        Parallel.foreach(new ThreadPool.ForEachLong(length) {
            @Override
            @LoopName("ParallelArrayRangeEquals")
            public void doSegment(long from, long to) throws InterruptedException {
                // Once any segment has found a mismatch, segments that start later skip their
                // comparison.
                if (!result.get()) {
                    return;
                }
                // Both arrays are compared at the same indexes, from startIndex + from onward, for
                // to - from elements.
                boolean newResult = comparer.arrayRangeEquals(source, dest, from + startIndex, to - from);
                if (!newResult) {
                    result.set(false);
                }

            }
        });

        // True only if no segment reported a mismatch.
        return result.get();
    }

    @Override
    <T extends ArrayInterface> int hash(ArrayHasher<T> hasher, T array) {
        throw new NotImplementedException("not implemented");
    }
}
