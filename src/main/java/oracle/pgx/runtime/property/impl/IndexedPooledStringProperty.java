/*
 * Stores one string per index as an int id into an IndexedStringPool. Writes put the string into
 * the pool and store the returned id, and reads look the id up again. The id array and pool must
 * stay paired, since an id only resolves in the pool that issued it. For that reason clone
 * duplicates both, while copy moves strings rather than ids. The id array is the memory resource
 * given to the superclass, and free or close also drop the pool reference.
 */
package oracle.pgx.runtime.property.impl;

import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.string.InMemIndexedStringPool;
import oracle.pgx.runtime.string.IndexedStringPool;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.DynamicallySizedIntArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The pooled IndexedPooledStringProperty impl: Maintains an indexed, single-value mapping: gm index -> string
 * Strings are pooled (mapping to string id) to allow better compression
 *
 */
public final class IndexedPooledStringProperty extends SynchronizedMemoryResourceWrapper implements GmStringProperty {

    private static final Logger LOG = LoggerFactory.getLogger(IndexedPooledStringProperty.class);

    private final IntArray stringIds;
    /**
     * Not final because free and close set it to null; any get, set or fill after that throws
     * NullPointerException.
     */
    private IndexedStringPool stringPool;

    public IndexedPooledStringProperty(IntArray stringIds, IndexedStringPool stringPool) {
        super(stringIds);
        this.stringIds = stringIds;
        this.stringPool = stringPool;
    }

    public IndexedPooledStringProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory(), size);
    }

    public IndexedPooledStringProperty(DataStructureFactory factory, long size) {
        this(new DynamicallySizedIntArray(factory, size), new InMemIndexedStringPool());
        LOG.debug("construct new indexed pooled string prop of size {}", size);
    }

    public IndexedPooledStringProperty(DataStructureFactory factory, long size, int estMaxStringSize) {
        this(new DynamicallySizedIntArray(factory, size, estMaxStringSize), new InMemIndexedStringPool());
        LOG.debug("construct new indexed pooled string prop of size {}, est. max length {}", size, estMaxStringSize);
    }

    public IndexedPooledStringProperty(DataStructureFactory factory, long size, IndexedStringPool pool) {

        // The given pool is stored as is, so ids it already issued stay valid; pool.size() is
        // passed as the third DynamicallySizedIntArray argument.
        this(new DynamicallySizedIntArray(factory, size, pool.size()), pool);
        LOG.debug("construct new indexed pooled string prop of size {}", size);
    }

    public IndexedPooledStringProperty(String[] array) {
        // Uses the default factory sized to the array length, then pools each element in turn
        // through set.
        this(array.length);
        for (int i = 0; i < array.length; i++) {
            this.set(i, array[i]);
        }
    }

    public IndexedPooledStringProperty(GenericArray<String> stringIds) {
        // Each string is pooled through setAll into a fresh pool of matching size.
        this(stringIds.length());
        this.setAll(0, stringIds, 0, stringIds.length());
    }

    public IndexedPooledStringProperty(GenericArray<String> stringArray, IndexedStringPool stringPool) {
        this(DataStructureFactoryUtils.getDataStructureFactory(), stringArray.length(), stringPool);
        this.setAll(0, stringArray, 0, stringArray.length());
    }

    @Override
    public void free() {
        super.free();
        stringPool = null;
    }

    @Override
    public void close() {
        super.close();
        stringPool = null;
    }

    @Override
    public String get(long index) {
        int stringId = this.stringIds.get(index);
        return stringPool.get(stringId);
    }

    @Override
    public void set(long index, String value) {
        // The pool supplies the id for value; only that id is stored in the slot.
        int stringId = this.stringPool.put(value);
        this.stringIds.set(index, stringId);
    }

    public void setRaw(long index, int stringId) {
        // Stores the id without touching the pool, so the caller must pass an id this property's
        // pool already holds.
        this.stringIds.set(index, stringId);
    }

    @Override
    public String GET(long index) {
        return get(index);
    }

    @Override
    public void SET(long index, String value) {
        set(index, value);
    }

    @Override
    public void fill(String value, long fromIndex, long toIndex) {
        // Pools the value once and writes that single id into every slot from fromIndex to
        // toIndex.
        int stringId = this.stringPool.put(value);
        ArrayUtils.fillSequential(this.stringIds, stringId, fromIndex, toIndex);
    }

    @Override
    public long size() {
        return stringIds.length();
    }

    @Override
    public long getSizeInBytes() {
        // SIZE_OF_Int bytes per id plus whatever the pool reports; for example, 1,000 ids add
        // 1,000 * SIZE_OF_Int to the pool's size.
        return size() * UnsafeUtils.SIZE_OF_Int + stringPool.getSizeInBytes();
    }

    @Override
    public void copy(long srcFrom, GmProperty<String> o, long dstFrom, long length) {
        // Copies strings instead of ids, so a target of any GmProperty<String> type stores them in
        // its own encoding and pool.
        for (long i = 0; i < length; ++i) {
            String value = this.get(srcFrom + i);
            o.SET(dstFrom + i, value);
        }
    }

    @Override
    public void setAll(long dstFrom, GenericArray<String> src, long srcFrom, long numValues) {
        for (long i = 0; i < numValues; i++) {
            this.set(dstFrom + i, src.get(srcFrom + i));
        }
    }

    @Override
    public void setAll(long dstFrom, Object[] src, int srcFrom, int numValues) {
        for (int i = 0; i < numValues; i++) {
            // toString is called on each element, so a null element throws NullPointerException.
            this.set(dstFrom + i, src[srcFrom + i].toString());
        }
    }

    @Override
    public IndexedPooledStringProperty clone() {
        // Both the ids and the pool are cloned, so the copy's ids resolve against its own pool.
        return new IndexedPooledStringProperty(this.stringIds.clone(), this.stringPool.clone());
    }

    @Override public PropertyType getType() {
        return PropertyType.STRING;
    }

    public IndexedStringPool getStringPool() {
        // Returns the live pool held by this property, not a copy.
        return stringPool;
    }

    public IntArray getIndexArray() {
        return stringIds;
    }

    public List<String> getStringList() {
        return stringPool.getStrings();
    }
}
