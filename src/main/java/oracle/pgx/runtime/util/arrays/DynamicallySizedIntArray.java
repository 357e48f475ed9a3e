/*
 * Presents an IntArray whose storage is a ToIntWrapper sized for a value range. Writing a value
 * the current wrapper cannot hold swaps it for a wider wrapper built from it. Every other call,
 * including locking, freeing and size queries, forwards to whichever wrapper is current. The first
 * wrapper is chosen from the expected minimum and maximum.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.arrays.wrappers.ToIntWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link IntArray} implementation that grows beyond its original value dimension.
 */
public class DynamicallySizedIntArray implements IntArray {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicallySizedIntArray.class);
    private final DataStructureFactory dataStructureFactory;

    /**
     * Reassigned by growAndSet, and the old wrapper is closed then, so no reference to it should
     * be kept outside this object.
     */
    private ToIntWrapper<?> array;

    public DynamicallySizedIntArray(DataStructureFactory dataStructureFactory, long length) {
        // With no hint the expected range is 0 to 0 and the wrapper is chosen for that; values it
        // cannot hold make a later write grow it.
        this(dataStructureFactory, length, 0, 0);
    }

    public DynamicallySizedIntArray(DataStructureFactory dataStructureFactory, long length, int expectedMaxValue) {
        this(dataStructureFactory, length, 0, expectedMaxValue);
    }

    public DynamicallySizedIntArray(DataStructureFactory dataStructureFactory, long length, int expectedMinValue, int expectedMaxValue) {
        this.dataStructureFactory = dataStructureFactory;
        // Allocated with Initialize.NO_INIT, so no initial value is requested.
        this.array = ToIntWrapper.allocateFittingArray(dataStructureFactory, length, expectedMinValue, expectedMaxValue, Initialize.NO_INIT);
    }

    /**
     * Used only by clone, to hold a wrapper that already exists.
     */
    private DynamicallySizedIntArray(DataStructureFactory dataStructureFactory, ToIntWrapper<?> array) {
        this.dataStructureFactory = dataStructureFactory;
        this.array = array;
    }

    @Override
    public void free() {
        array.free();
    }

    @Override
    public void close() {
        array.close();
    }

    @Override
    public long length() {
        return array.length();
    }

    @Override
    public void lock() {
        array.lock();
    }

    @Override
    public boolean tryLock() {
        return array.tryLock();
    }

    @Override
    public void unlock() {
        array.unlock();
    }

    @Override
    public int get(long idx) {
        return array.get(idx);
    }

    @Override
    public synchronized void set(long idx, int value) {
        // Synchronized with growAndSet so that no write lands in a wrapper that is being replaced.
        if (array.fitsValue(value)) {
            array.set(idx, value);
        } else {
            growAndSet(idx, value);
        }
    }

    private synchronized void growAndSet(long idx, int value) {
        // The new wrapper is built from the old one, so the old one must stay open until this
        // returns. No set follows, so the wrapper's growAndSet performs the write.
        ToIntWrapper<?> newArray = array.growAndSet(dataStructureFactory, idx, value);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Grew from {} to {} for value {}", this.array.getClass().getSimpleName(), newArray.getClass().getSimpleName(), value);
        }
        // Closed only after the replacement exists, then the field is swapped.
        array.close();
        array = newArray;
    }

    @Override
    public boolean compareAndSet(long idx, int oldVal, int newVal) {
        // Throws for every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicallySizedIntArray clone() {
        // Clones the current wrapper and shares the factory, so the copy grows independently of
        // this array.
        return new DynamicallySizedIntArray(dataStructureFactory, array.clone());
    }

    @Override
    public boolean isAllocated() {
        return array.isAllocated();
    }

    @Override
    public long getSizeInBytes() {
        return array.getSizeInBytes();
    }
}
