/*
 * Keeps strings in the on-heap segment list, passing each stored string through a StringPool
 * limited to POOL_SIZE entries. Because the superclass's set and add both call storeInternal,
 * every write goes through the pool. The copy constructor copies the segments but gives the copy a
 * new, empty pool.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.util.Optional;

import oracle.pgx.runtime.string.StringPool;

public class OnHeapBigStringSegmentList extends OnHeapBigObjectSegmentList<String> implements BigStringList {

    /**
     * Limit passed to StringPool.createLimitedStringPool for each list's own pool.
     */
    public static final int POOL_SIZE = 1000;
    private final StringPool stringPool;

    public OnHeapBigStringSegmentList() {
        super(String[]::new);
        stringPool = StringPool.createLimitedStringPool(POOL_SIZE);
    }

    public OnHeapBigStringSegmentList(long initialSize) {
        super(String[]::new, initialSize);
        stringPool = StringPool.createLimitedStringPool(POOL_SIZE);
    }

    @Override
    protected String storeInternal(String element) {
        return stringPool.store(element);
    }

    protected OnHeapBigStringSegmentList(OnHeapBigStringSegmentList otherList) {
        super(otherList);
        // Elements copied by super are not re-pooled; only strings stored after the copy go into
        // this fresh pool.
        stringPool = StringPool.createLimitedStringPool(POOL_SIZE);
    }

    @Override
    public OnHeapBigStringSegmentList clone() {
        return new OnHeapBigStringSegmentList(this);
    }


    @Override
    public Optional<StringPool> getStringPool() {
        return Optional.of(stringPool);
    }
}
