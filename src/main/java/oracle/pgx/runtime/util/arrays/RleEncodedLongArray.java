/*
 * Compresses a LongArray into runs of equal consecutive values and answers reads from that
 * encoding. The constructor scans the source twice. The first pass counts runs. The second stores
 * each run's value, sets a bit in a 64-bit mask per chunk wherever a run begins, and records per
 * chunk the run in effect at its start. get adds a chunk's base to a popcount of its mask. Writes
 * and locking throw UnsupportedOperationException.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * Implementation of a read-only run-length encoded LongArray.
 */
public final class RleEncodedLongArray implements LongArray {
    // Number of source values per chunk; one bit of a chunk's mask per value
    public static final long CHUNK_SIZE = 64L;
    /**
     * Kept so that clone can allocate its own encoded arrays.
     */
    private final DataStructureFactory dataStructureFactory;
    private final long length;
    /**
     * Per chunk, the valuesArray index of the run in effect at the chunk's first element.
     */
    private final LongArray chunkValueBasesArray;
    /**
     * Per chunk, bit i is set when element i of the chunk starts a new run; index 0 of the whole
     * array never has its bit set.
     */
    private final LongArray nextValueBitMasks;
    private final LongArray valuesArray;

    /**
     * Counts runs, not distinct values: [5, 5, 7, 5] gives 3, and an empty array gives 0.
     */
    public static long getRleValuesCount(final LongArray sourceArray) {
        if (sourceArray.length() == 0) {
            return 0;
        }
        long differentValuesCount = 1L;
        long prevValue = sourceArray.get(0);
        final long length = sourceArray.length();
        for (long i = 1L; i < length; i++) {
            final long value = sourceArray.get(i);
            if (prevValue != value) {
                prevValue = value;
                differentValuesCount++;
            }
        }
        return differentValuesCount;
    }

    public RleEncodedLongArray(DataStructureFactory dataStructureFactory, final LongArray sourceArray) {
        this.dataStructureFactory = dataStructureFactory;
        this.length = sourceArray.length();
        // Ceiling division: 130 elements give 3 chunks, the last holding 2 elements.
        long numChunks = (this.length + CHUNK_SIZE - 1) / CHUNK_SIZE;
        this.chunkValueBasesArray = dataStructureFactory.allocateLongArray(numChunks, Initialize.ZERO_INIT);
        this.nextValueBitMasks = dataStructureFactory.allocateLongArray(numChunks, Initialize.ZERO_INIT);
        long differentValuesCount = getRleValuesCount(sourceArray);
        this.valuesArray = dataStructureFactory.allocateLongArray(differentValuesCount);
        // For an empty source every array is allocated with zero length, and the early return
        // avoids reading index 0.
        if (this.length == 0) {
            return;
        }

        long currentValue = sourceArray.get(0);
        // The first run is stored before scanning, so a change is detected only against a previous
        // value and index 0 sets no bit.
        this.valuesArray.set(0, currentValue);
        long sourceValueIdx = 0;
        long destValueIdx = 0;
        for (long chunkIdx = 0; chunkIdx < numChunks; chunkIdx++) {
            // Recorded before the chunk is scanned, so it names the run carried in from the
            // previous chunk, or 0 for the first chunk.
            this.chunkValueBasesArray.set(chunkIdx, destValueIdx);
            final long end = CHUNK_SIZE;
            for (long inChunkOffset = 0; inChunkOffset < end && sourceValueIdx < this.length; inChunkOffset++, sourceValueIdx++) {
                final long value = sourceArray.get(sourceValueIdx);
                if (currentValue != value) {
                    destValueIdx++;
                    currentValue = value;
                    this.valuesArray.set(destValueIdx, value);
                    // Marks the offset at which the new run, now at destValueIdx, begins.
                    this.nextValueBitMasks.set(chunkIdx, this.nextValueBitMasks.get(chunkIdx) | (1L << inChunkOffset));
                }
            }
        }
    }

    public LongArray getChunkValueBasesArray() {
        return this.chunkValueBasesArray;
    }

    public LongArray getNextValueBitMasks() {
        return this.nextValueBitMasks;
    }

    public LongArray getValuesArray() {
        return this.valuesArray;
    }

    @Override
    public long getSizeInBytes() {
        // Counts only the three backing arrays, all of long elements.
        return this.chunkValueBasesArray.length() * UnsafeUtils.SIZE_OF_Long
                + this.nextValueBitMasks.length() * UnsafeUtils.SIZE_OF_Long
                + this.valuesArray.length() * UnsafeUtils.SIZE_OF_Long;
    }

    @Override
    public void free() {
        this.chunkValueBasesArray.free();
        this.nextValueBitMasks.free();
        this.valuesArray.free();
    }

    @Override
    public void close() {
        AutoCloseableHelper.closeAll(new MemoryResource[]{this.chunkValueBasesArray, this.nextValueBitMasks, this.valuesArray});
    }

    @Override
    public void lock() {
        throw new UnsupportedOperationException("Cannot lock RLE encoded array");
    }

    @Override
    public boolean tryLock() {
        throw new UnsupportedOperationException("Cannot lock RLE encoded array");
    }

    @Override
    public void unlock() {
        throw new UnsupportedOperationException("Cannot lock RLE encoded array");
    }

    @Override
    public long length() {
        return this.length;
    }

    @Override
    public long get(final long idx) {
        // Example: idx 130 is chunk 2, offset 2; the mask keeps bits 0..2 (-1L >>> 61 is 0b111),
        // so with bits at offsets 1 and 3 the count is 1 and the result is valuesArray[base + 1].
        final long chunkIdx = idx / CHUNK_SIZE;
        final long chunkOffset = idx % CHUNK_SIZE;
        final long chunkValueBase = this.chunkValueBasesArray.get(chunkIdx);
        // Generate a bit mask of the least significant 'chunkOffset + 1' bits.
        final long mask = -1L >>> (63L - chunkOffset);
        // Count the number of ones
        final long chunkValueOffset = Long.bitCount(this.nextValueBitMasks.get(chunkIdx) & mask);
        final long valueArrayIndex = chunkValueBase + chunkValueOffset;
        return this.valuesArray.get(valueArrayIndex);
    }

    @Override
    public void set(final long idx, final long value) {
        throw new UnsupportedOperationException("Cannot modify RLE encoded array");
    }

    @Override
    public boolean compareAndSet(final long idx, final long oldVal, final long newVal) {
        throw new UnsupportedOperationException("Cannot modify RLE encoded array");
    }

    @Override
    public LongArray clone() {
        // Re-encodes by reading this array's values through get, producing independent encoded
        // arrays.
        return new RleEncodedLongArray(this.dataStructureFactory, this);
    }

    @Override
    public boolean isAllocated() {
        return true;
    }
}
