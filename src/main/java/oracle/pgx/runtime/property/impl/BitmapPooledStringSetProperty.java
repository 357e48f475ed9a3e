package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.apache.commons.lang3.NotImplementedException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of the GmProperty<Set<String>> interface.
 * <p>
 * It uses bitmaps for mapping elements to property values: one bit for every possible value. A set bit at an
 * index means that the respective property value is part of the element set.
 * There is a dedicated set of bitmap entries for every element (node or edge).
 * <p>
 * The number of bits per element has to cover all entries of the given string pool.
 * Thus, the space consumption is 1 bit * #pool entries * #entities (+ overhead).
 * <p>
 * Class invariants:
 * - The capacity of the array is sufficient to hold the given string set property.
 * - There is a mapping from every string-pool entry to an index. (stringToIdMap)
 * - There is a dedicated set of bits for every element.
 */
public final class BitmapPooledStringSetProperty extends GmStringSetProperty implements ConvertibleToCsr {

    /**
     * Bit i of an entry's bitmap stands for the i-th string in pool iteration order.
     */
    private static final Logger LOG = LoggerFactory.getLogger(BitmapPooledStringSetProperty.class);
    /**
     * Threshold used when choosing between the bitmap and the Csr representation.
     */
    private static final double ESTIMATED_LOAD_FACTOR = 3.0;
    /**
     * Bytes assumed per pooled string when estimating memory, not a measured value.
     */
    private static final long ESTIMATED_AVERAGE_STRING_SIZE = 40;
    private static final long BITS_PER_SEGMENT = Long.SIZE;

    private final StringPool pool;
    private final Object2IntMap<String> stringToIdMap;
    private final String[] idToStringMap;

    private final LongArray array;
    private final long size;
    private final long numberOfSegments;

    /**
     * Creates the bitmap property for the given size and string pool.
     * All entries are initially empty.
     *
     * @param size number of entries of the property
     * @param pool the string pool to be used to define all valid values
     */
    public BitmapPooledStringSetProperty(long size, StringPool pool) {
        this.size = size;
        this.pool = pool;
        // Ceiling division: a pool of 65 strings needs 2 segments of 64 bits each per entry.
        this.numberOfSegments = (pool.size() + BITS_PER_SEGMENT - 1L) / BITS_PER_SEGMENT;
        this.array = createBitmapArray(size, this.numberOfSegments);
        // Ids are assigned in pool iteration order, so the pool must not change afterwards or bits
        // stop matching strings.
        this.stringToIdMap = createStringToIdMap(pool);
        this.idToStringMap = createIdToStringMap(this.stringToIdMap);
    }

    private BitmapPooledStringSetProperty(BitmapPooledStringSetProperty other) {
        this.size = other.size;
        // Pool, maps and bitmap are all cloned so the copy shares no mutable state with this one.
        this.pool = other.pool.clone();
        this.stringToIdMap = new Object2IntOpenHashMap<>(other.stringToIdMap);
        this.idToStringMap = other.idToStringMap.clone();
        this.array = other.array.clone();
        this.numberOfSegments = other.numberOfSegments;
    }

    private static Object2IntMap<String> createStringToIdMap(StringPool pool) {
        Object2IntMap<String> stringToIdMap = new Object2IntOpenHashMap<>();
        int bitIdx = 0;
        for (String s : pool) {
            stringToIdMap.put(s, bitIdx);
            bitIdx++;
        }
        return stringToIdMap;
    }

    private static String[] createIdToStringMap(Object2IntMap<String> stringToIdMap) {
        String[] idToStringMap = new String[stringToIdMap.size()];
        // Inverts the map; ids are dense from 0, so every array slot is filled.
        stringToIdMap.keySet().forEach(value -> idToStringMap[stringToIdMap.getInt(value)] = value);
        return idToStringMap;
    }

    private static LongArray createBitmapArray(long size, long numberOfSegments) {
        LOG.debug("using {} 64-bit segments per entry", numberOfSegments);
        return DataStructureFactoryUtils.getDataStructureFactory()
                .allocateLongArray(size * numberOfSegments, Initialize.ZERO_INIT);
    }

    /**
     * Estimates whether the bitmap representation is preferable to the Csr representation for the given number of
     * entries and string-pool size.
     */
    public static boolean preferBitmapOverCsr(long size, long stringCount) {
        // With 128 strings and 1000 entries: 128/64 - 129/1000 + 1 = 2.871, below 3.0, so the
        // bitmap is preferred.
        return (stringCount / (double) BITS_PER_SEGMENT - ((stringCount + 1) / (double) size) + 1) < ESTIMATED_LOAD_FACTOR;
    }

    @Override
    public Set<String> GET(long index) {
        // Presized to the entry's bit count, so the set does not have to grow while being filled.
        Set<String> set = new HashSet<>((int) size(index));
        long baseArrayIndex = getArrayIndex(index);
        for (int segmentId = 0; segmentId < numberOfSegments; segmentId++) {
            addValuesFromSegment(baseArrayIndex, segmentId, set);
        }
        return set;
    }

    private void addValuesFromSegment(long baseArrayIndex, long segmentId, Set<String> container) {
        long bitmap = this.array.get(baseArrayIndex + segmentId);
        // as this is a hash-set, we do not care about the set order
        for (int i = 0; bitmap != 0L; bitmap = clearLastBit(bitmap)) {
            // find remaining smallest bit in long value
            int trailingZeroes = Long.numberOfTrailingZeros(bitmap);
            // shift the found bit down to position 0
            bitmap = moveRightByNBits(bitmap, trailingZeroes);
            // i keeps the absolute bit position because the bitmap is shifted right as bits are
            // consumed; clearing bit 0 then drops the bit just handled.
            i += trailingZeroes;
            // E.g. bit 5 of segment 1 is string id 69.
            int stringId = (int) (segmentId * BITS_PER_SEGMENT) + i;
            container.add(this.idToStringMap[stringId]);
        }
    }

    private static long moveRightByNBits(long bitmap, int n) {
        return bitmap >>> n;
    }

    private static long clearLastBit(long bitmap) {
        return bitmap & ~1L;
    }

    @Override
    public void add(long index, String value) {
        // Throws for a string not in the pool; adding an existing value sets the same bit again
        // and changes nothing.
        int stringId = getStringId(value);
        int bitIndex = getBitIndex(stringId);
        long segmentIndex = getSegmentIndex(stringId);
        setBit(index, segmentIndex, bitIndex);
    }

    private boolean getBit(long index, long segmentIndex, int bitIndex) {
        long arrayIndex = getArrayIndex(index);
        // the bit is set if the active bit overlaps with the bitmap array segment entry
        return (this.array.get(arrayIndex + segmentIndex) & (1L << bitIndex)) != 0;
    }

    private void setBit(long index, long segmentIndex, int bitIndex) {
        long arrayIndex = getArrayIndex(index);
        // update the array entry by merging it with the new bits
        long newValue = this.array.get(arrayIndex + segmentIndex) | (1L << bitIndex);
        this.array.set(arrayIndex + segmentIndex, newValue);
    }

    private long getArrayIndex(long index) {
        return index * this.numberOfSegments;
    }

    private int getStringId(String value) {
        // Canonicalizes through the pool before the id lookup.
        String pooledValue = this.pool.get(value);
        if (pooledValue == null) {
            throw new IllegalArgumentException("given string is not part of the string pool");
        }
        return this.stringToIdMap.getInt(pooledValue);
    }

    @Override
    public boolean contains(long index, String value) {
        // Looks up the raw value without the pool, so unknown strings give false instead of
        // throwing.
        if (this.stringToIdMap.containsKey(value)) {
            // querying the bitmap for the bit that represents the given value
            int stringId = this.stringToIdMap.getInt(value);
            int bitIndex = getBitIndex(stringId);
            long segmentIndex = getSegmentIndex(stringId);
            return getBit(index, segmentIndex, bitIndex);
        } else {
            return false;
        }
    }

    @Override
    public boolean isEmpty(long index) {
        return size(index) == 0L;
    }

    @Override
    public long size(long index) {
        long baseArrayIndex = getArrayIndex(index);
        int bitCount = 0;
        for (int i = 0; i < this.numberOfSegments; i++) {
            bitCount += Long.bitCount(this.array.get(baseArrayIndex + i));
        }
        return bitCount;
    }

    @Override
    public long size() {
        return this.size;
    }

    @Override
    public void copy(long fromIndex, GmProperty<Set<String>> other, long otherFromIndex, long length) {
        throw new NotImplementedException("copy not implemented");
    }

    @Override
    public long getSizeInBytes() {
        // Only an estimate: the bitmap's longs plus an assumed size per pooled string and its int
        // id.
        return array.length() * 8/*a long consumes 8 bytes*/
                + (long) stringToIdMap.size() * (ESTIMATED_AVERAGE_STRING_SIZE + Integer.BYTES);
    }

    @Override
    public BitmapPooledStringSetProperty clone() {
        return new BitmapPooledStringSetProperty(this);
    }

    /**
     * Converts this bitmap property to Csr.
     * <p>
     * We compute the sum of cardinality of all bitmap array entries to determine the number of entries in the newly
     * created Csr property.
     */
    public CsrPooledStringSetProperty toCsrPooledStringSetProperty() {
        // Total number of set bits equals the number of values the CSR needs to hold.
        long sumOfCardinality = 0;
        for (long i = 0; i < array.length(); i++) {
            sumOfCardinality += Long.bitCount(array.get(i));
        }
        CsrPooledStringSetProperty csrProperty = new CsrPooledStringSetProperty(size(), sumOfCardinality);

        for (long index = 0; index < size(); index++) {
            for (int segmentIndex = 0; segmentIndex < this.numberOfSegments; segmentIndex++) {
                for (int bitIndex = 0; bitIndex < BITS_PER_SEGMENT; bitIndex++) {
                    if (getBit(index, segmentIndex, bitIndex)) {
                        // calculate the string id (bit index) at the given segment index
                        int stringId = Long.SIZE * segmentIndex + bitIndex;
                        csrProperty.add(index, idToStringMap[stringId]);
                    }
                }
            }
        }

        // finalize initial Csr by freezing it
        csrProperty.freeze();
        return csrProperty;
    }

    @Override
    public boolean isAllocated() {
        return true;
    }

    @Override
    public void close() {
        this.array.close();
    }

    @Override
    public void free() {
        this.array.free();
    }

    @Override
    public void lock() {
        this.array.lock();
    }

    @Override
    public boolean tryLock() {
        return this.array.tryLock();
    }

    @Override
    public void unlock() {
        this.array.unlock();
    }

    @Override
    public Object2IntMap<String> getStringToIdMap() {
        return this.stringToIdMap;
    }

    @Override
    public void buildBeginArray(Object2IntMap<String> stringToIdMap, LongArray begin) {
        // Counts per string how many entries contain it; every stringId is handled by exactly one
        // segment, so begin writes do not race.
        Parallel.foreach(new ThreadPool.ForEachInt(0, stringToIdMap.size(), 1) {
            @Override
            public void doSegment(int from, int to) {
                for (int stringId = from; stringId < to; stringId++) {
                    int bitIndex = getBitIndex(stringId);
                    long segmentIndex = getSegmentIndex(stringId);
                    for (int i = 0; i < BitmapPooledStringSetProperty.this.size(); i++) {
                        if (BitmapPooledStringSetProperty.this.getBit(i, segmentIndex, bitIndex)) {
                            begin.set(stringId, begin.get(stringId) + 1);
                        }
                    }
                }
            }
        });
    }

    @Override
    public void buildValueArray(Object2IntMap<String> stringToIdMap, LongArray begin, LongArray values) {
        // frees resource at end of scope
        try (LongArray cursors = begin.clone()) {
            for (long index = 0; index < size(); index++) {
                // entries are processed sequentially as the value array depends on the order of the indices
                buildValueArrayForEntry(index, cursors, values);
            }
        }
    }

    private void buildValueArrayForEntry(long index, LongArray cursors, LongArray values) {
        for (int stringId = 0; stringId < stringToIdMap.size(); stringId++) {
            int bitIndex = getBitIndex(stringId);
            long segmentIndex = getSegmentIndex(stringId);
            if (getBit(index, segmentIndex, bitIndex)) {
                long cursor = cursors.get(stringId);
                values.set(cursor, index);
                cursors.set(stringId, cursor + 1);
            }
        }
    }

    private static long getSegmentIndex(int stringId) {
        // Together with getBitIndex: string id 70 is segment 1, bit 6.
        return stringId / BITS_PER_SEGMENT;
    }

    private static int getBitIndex(int stringId) {
        return (int) (stringId % BITS_PER_SEGMENT);
    }
}
