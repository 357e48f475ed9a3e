/*
 * Stores one String reference per index in a GenericArray, routing values through a StringPool so
 * equal strings can share one instance. set, fill and both setAll variants store through the pool,
 * while setRaw and copy move references without it. When hasSharedPool is true the constructor
 * leaves the pool null, and it must be supplied through setStringPool before any pool-using method
 * runs. free and close drop the pool, after which those methods fail.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.string.StringPoolPolicy;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A property which allocates pooled strings to not take too much space,
 * and has an underlying strings array (size * 8 bytes per string + string pool memory usage).
 */
public final class PooledStringProperty extends SynchronizedMemoryResourceWrapper implements GmStringProperty {
    private static final Logger LOG = LoggerFactory.getLogger(PooledStringProperty.class);

    private final GenericArray<String> array;
    private StringPool pool;
    private final boolean hasSharedPool;

    public PooledStringProperty(long numItems, StringPoolPolicy policy, boolean hasSharedPool) {
        // With a shared pool, no pool is created here and the field starts as null.
        this(DataStructureFactoryUtils.getDataStructureFactory()
                        .allocateGenericArray(numItems, String.class, Initialize.ZERO_INIT),
            hasSharedPool ? null : StringPool.createStringPool(policy),
            hasSharedPool
        );
        LOG.debug("construct new pooled string prop of size " + numItems);
    }

    public PooledStringProperty(long numItems, StringPoolPolicy policy) {
        this(numItems, policy, false);
    }

    public PooledStringProperty(long numItems) {
        // Pool sizing is derived from numItems through limitedPoolingPolicy.
        this(numItems, StringPoolPolicy.limitedPoolingPolicy(numItems));
    }

    public PooledStringProperty(String[] array) {
        // Each element goes through set, so it is pooled rather than stored as given.
        this(array.length);
        for (int i = 0; i < array.length; i++) {
            set(i, array[i]);
        }
    }

    public PooledStringProperty(GenericArray<String> array, StringPool pool) {
        this(array, pool, false);
    }

    public PooledStringProperty(GenericArray<String> array) {
        // Backs the new property with a clone of the given array, then rewrites every slot from
        // the original through a new limited pool, so the result holds pooled references.
        this(array.clone(), StringPool.createLimitedStringPool(array.length()));
        for (long i = 0; i < array.length(); i++) {
            this.set(i, array.get(i));
        }
    }

    /**
     * hasGlobalPool is stored as hasSharedPool. The array and pool are assigned as given.
     */
    public PooledStringProperty(GenericArray<String> array, StringPool pool, boolean hasGlobalPool) {
        super(array);
        this.pool = pool;
        this.array = array;
        this.hasSharedPool = hasGlobalPool;
    }

    @Override
    public void free() {
        super.free();
        // Cleared after the superclass releases its resources; later calls to set, fill, poolSize
        // or getSizeInBytes hit a null pool.
        pool = null;
    }

    @Override
    public void close() {
        super.close();
        pool = null;
    }

    public boolean hasSharedPool() {
        return hasSharedPool;
    }

    public void setStringPool(StringPool pool) {
        this.pool = pool;
    }

    public StringPool getStringPool() {
        return pool;
    }

    public int poolSize() {
        return pool.size();
    }

    public StringPool getPool() {
        return pool;
    }

    /**
     * Skips the pool, so val is kept as the exact instance passed in.
     */
    public void setRaw(long idx, String val) {
        array.set(idx, val);
    }

    @Override
    public String get(long idx) {
        return array.get(idx);
    }

    @Override
    public void set(long idx, String val) {
        array.set(idx, pool.store(val));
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
        // The value is pooled once, so every slot from fromIndex to toIndex-1 shares the same
        // reference.
        String value = pool.store(val);
        ArrayUtils.fillSequential(array, value, fromIndex, toIndex);
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public long getSizeInBytes() {
        // Estimates 8 bytes per reference plus the pool's own size. For example, 1,000 entries
        // with a pool reporting 5,000 bytes gives 13,000.
        return 8 * size() + pool.getSizeInBytes();
    }

    @Override
    public void copy(long from, GmProperty<String> o, long to, long len) {
        // Requires the exact same class. References are copied as is and are not stored into the
        // other property's pool.
        if (o.getClass() != this.getClass()) {
            throw new IllegalArgumentException();
        }
        PooledStringProperty other = (PooledStringProperty) o;
        ArrayUtils.arrayCopySequential(array, from, other.array, to, len);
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
    public PooledStringProperty clone() {
        // The clone is re-pooled through the GenericArray constructor. It gets its own limited
        // pool and hasSharedPool false, whatever this property's setting is.
        return new PooledStringProperty(array);
    }

    @Override
    public PropertyType getType() {
        return PropertyType.STRING;
    }

    public GenericArray<String> getArray() {
        return array;
    }
}
