/*
 * Stores each string as two pooled pieces in one interleaved array. Slot 2i holds the prefix up to
 * and including the last '#', '/' or ':', and slot 2i+1 holds the rest. set and fill split a value
 * and store each piece through its own pool, and get rejoins them. copy moves the pair references
 * without touching the target's pools. A string with no delimiter becomes a prefix equal to the
 * whole string and an empty suffix.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.impl.JavaGenericArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A property for string values that splits values up into prefix and suffix,
 * where the suffix is everything after the last occurrence of either '#', '/' or ':'.
 * Both prefix and suffix are stored in separate pools.
 * This ensures the underlying array consumes only 16 bytes per property on average,
 * plus the underlying pool memory usage.
 * Note that this approach is useful only if the cardinality of the prefixes is significantly
 * lower than the amount of distinct property values.
 */
public final class PrefixedPooledStringProperty extends SynchronizedMemoryResourceWrapper implements GmStringProperty {
    private static final Logger LOG = LoggerFactory.getLogger(PrefixedPooledStringProperty.class);

    /**
     * Order does not matter, because the split point is the greatest last index over all three.
     */
    private static final char[] DELIMETERS = new char[]{'#', '/', ':'};

    private final GenericArray<String> array;
    private StringPool prefixPool;
    private StringPool suffixPool;
    private final boolean hasSharedPool;

    public PrefixedPooledStringProperty(long numItems, boolean hasSharedPool) {
        // Each entry takes two slots, so the array is twice numItems.
        this(DataStructureFactoryUtils.getDataStructureFactory()
                        .allocateGenericArray(numItems * 2, String.class),
            StringPool.createPoolAllStringPool(),
            StringPool.createPoolAllStringPool(),
            hasSharedPool
        );
        LOG.debug("construct new prefixed pooled string property of size {}.", numItems);
    }

    public PrefixedPooledStringProperty(long numItems) {
        this(numItems, false);
    }

    public PrefixedPooledStringProperty(String[] array) {
        // These are plain values, each split by set. The constructors that take pools instead
        // expect an already interleaved array.
        this(array.length, false);
        for (int i = 0; i < array.length; i++) {
            set(i, array[i]);
        }
    }

    public PrefixedPooledStringProperty(GenericArray<String> array) {
        // The array is used as is, so it must already hold prefix, suffix pairs; size is its
        // length halved.
        this(array, StringPool.createPoolAllStringPool(), StringPool.createPoolAllStringPool(), false);
    }

    public PrefixedPooledStringProperty(GenericArray<String> array, StringPool prefixPool, StringPool suffixPool, boolean hasSharedPool) {
        super(array);
        this.prefixPool = prefixPool;
        this.suffixPool = suffixPool;
        this.array = array;
        this.hasSharedPool = hasSharedPool;
    }

    public PrefixedPooledStringProperty(GenericArray<String> array, StringPool prefixPool, StringPool suffixPool) {
        this(array, prefixPool, suffixPool, false);
    }

    public PrefixedPooledStringProperty(String[] array, StringPool prefixPool, StringPool suffixPool, boolean hasSharedPool) {
        // The String[] is read in the same interleaved prefix, suffix layout, not as whole values.
        this(new JavaGenericArray(array), prefixPool, suffixPool, hasSharedPool);
    }

    public PrefixedPooledStringProperty(String[] array, StringPool prefixPool, StringPool suffixPool) {
        this(array, prefixPool, suffixPool, false);
    }

    @Override
    public void free() {
        super.free();
        // set, fill and getSizeInBytes need both pools, so they cannot run after this.
        prefixPool = null;
        suffixPool = null;
    }

    @Override
    public void close() {
        super.close();
        prefixPool = null;
        suffixPool = null;
    }

    private long getPrefixPos(long idx) {
        return 2 * idx;
    }

    private long getSuffixPos(long idx) {
        return 2 * idx + 1;
    }

    /**
     * Returns the index just past the last delimiter, or the length when none occurs. For "a/b:c",
     * '/' is at 1 and ':' at 3, so 4 is returned: prefix "a/b:", suffix "c". For "abc" it returns
     * 3: prefix "abc", suffix "".
     */
    private int getDelimiterPosition(String val) {
        int lastPos = -1;
        for (int i = 0; i < DELIMETERS.length; i++) {
            int pos = val.lastIndexOf(DELIMETERS[i]);
            if (pos > lastPos) {
                lastPos = pos;
            }
        }
        if (lastPos != -1) {
            return lastPos + 1;
        } else {
            return val.length();
        }
    }

    /**
     * Existing entries keep references to strings from the previous pools; only later writes use
     * the new ones.
     */
    public void setPools(StringPool prefixPool, StringPool suffixPool) {
        this.prefixPool = prefixPool;
        this.suffixPool = suffixPool;
    }

    public boolean hasSharedPool() {
        return hasSharedPool;
    }

    public StringPool getPrefixPool() {
        return prefixPool;
    }

    public StringPool getSuffixPool() {
        return suffixPool;
    }

    @Override
    public String GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, String val) {
        set(idx, val);
    }

    @Override
    public void fill(String val, long fromIndex, long toIndex) {
        // The value is split and pooled once, so every entry in the range shares the same two
        // references.
        int delimeterPos = getDelimiterPosition(val);
        String prefixRef = prefixPool.store(val.substring(0, delimeterPos));
        String suffixRef = suffixPool.store(val.substring(delimeterPos));

        // An empty or reversed range writes nothing.
        for (long i = 0; i < (toIndex - fromIndex); i++) {
            array.set(getPrefixPos(fromIndex + i), prefixRef);
            array.set(getSuffixPos(fromIndex + i), suffixRef);
        }

    }

    @Override
    public long size() {
        return array.length() / 2;
    }

    @Override
    public void copy(long from, GmProperty<String> o, long to, long len) {
        if (o.getClass() != this.getClass()) {
            throw new IllegalArgumentException();
        }
        PrefixedPooledStringProperty other = (PrefixedPooledStringProperty) o;
        // Both sides use the same 2i, 2i+1 layout, so pairs are copied slot for slot and the
        // other's pools are not updated.
        for (long i = 0; i < len; i++) {
            other.array.set(getPrefixPos(to + i), this.array.get(getPrefixPos(from + i)));
            other.array.set(getSuffixPos(to + i), this.array.get(getSuffixPos(from + i)));
        }
    }

    @Override
    public PropertyType getType() {
        return PropertyType.STRING;
    }

    @Override
    public long getSizeInBytes() {
        // rough estimate: two references per entry plus a fixed size per pool hash entry
        int sizeOfHashEntries = 40;
        // For example, 10 entries with pools of 3 and 7 strings give 2*10*8 + 10*40 = 560.
        return 2 * size() * 8 + (prefixPool.size() + suffixPool.size()) * sizeOfHashEntries;
    }

    @Override
    public String get(long idx) {
        String suffix = getSuffix(idx);
        // Builds a new String by concatenation on every call.
        return getPrefix(idx) + suffix;
    }

    public String getPrefix(long idx) {
        return array.get(getPrefixPos(idx));
    }

    public String getSuffix(long idx) {
        return array.get(getSuffixPos(idx));
    }

    @Override
    public void set(long idx, String val) {
        int delimiterPos = getDelimiterPosition(val);
        // Each piece goes to its own pool, and the array keeps the reference that pool returns.
        array.set(getPrefixPos(idx), prefixPool.store(val.substring(0, delimiterPos)));
        array.set(getSuffixPos(idx), suffixPool.store(val.substring(delimiterPos)));
    }

    @Override
    public void setAll(long dstFrom, GenericArray<String> src, long srcFrom, long numProps) {
        for (long i = 0; i < numProps; i++) {
            set(dstFrom + i, src.get(srcFrom + i));
        }
    }

    @Override
    public void setAll(long dstFrom, Object[] src, int srcFrom, int numProps) {
        for (int i = 0; i < numProps; i++) {
            set(dstFrom + i, src[srcFrom + i].toString());
        }
    }

    @Override
    public GmStringProperty clone() {
        // The clone starts with fresh, empty pools of its own. copy moves only references, so its
        // entries point at strings taken from this instance's pools until they are rewritten.
        PrefixedPooledStringProperty clone = new PrefixedPooledStringProperty(size());
        copy(0, clone, 0, size());
        return clone;
    }
}
