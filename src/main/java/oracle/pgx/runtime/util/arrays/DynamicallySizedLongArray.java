/*
 * Presents a LongArray whose storage is a ToLongWrapper sized for a value range. Writing a value
 * the current wrapper cannot hold swaps it for a wider wrapper built from it. Every other call
 * forwards to whichever wrapper is current. The first wrapper is chosen from the expected minimum
 * and maximum, with no initial value requested.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.arrays.wrappers.ToLongWrapper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link LongArray} implementation that grows beyond its original value dimension.
 */
public class DynamicallySizedLongArray implements LongArray {

    private static final Logger LOG = LoggerFactory.getLogger(DynamicallySizedLongArray.class);

    private final DataStructureFactory dataStructureFactory;
    private ToLongWrapper<?> array;

    public DynamicallySizedLongArray(DataStructureFactory dataStructureFactory, long length) {
        // With no hint the expected range is 0 to 0; values outside what that wrapper holds make a
        // later write grow it.
        this(dataStructureFactory, length, 0L, 0L);
    }

    public DynamicallySizedLongArray(DataStructureFactory dataStructureFactory, long length, long expectedMaxValue) {
        this(dataStructureFactory, length, 0L, expectedMaxValue);
    }

    public DynamicallySizedLongArray(DataStructureFactory dataStructureFactory, long length, long expectedMinValue, long expectedMaxValue) {
        this.dataStructureFactory = dataStructureFactory;
        this.array = ToLongWrapper.allocateFittingArray(dataStructureFactory, length, expectedMinValue, expectedMaxValue, Initialize.NO_INIT);
    }

    private DynamicallySizedLongArray(DataStructureFactory dataStructureFactory, ToLongWrapper<?> array) {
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
    public long get(long idx) {
        return array.get(idx);
    }

    @Override
    public void set(long idx, long value) {
        // Only the grow path is synchronized; a value that fits is written to the current wrapper
        // without taking the monitor.
        if (array.fitsValue(value)) {
            array.set(idx, value);
        } else {
            growAndSet(idx, value);
        }
    }

    private synchronized void growAndSet(long idx, long value) {
        // The old wrapper is read to build the new one, so it is closed only after this returns
        // and only then replaced; no set follows here.
        ToLongWrapper<?> newArray = array.growAndSet(dataStructureFactory, idx, value);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Grew from {} to {} for value {}", this.array.getClass().getSimpleName(), newArray.getClass().getSimpleName(), value);
        }
        array.close();
        array = newArray;
    }

    @Override
    public boolean compareAndSet(long idx, long oldVal, long newVal) {
        // Throws for every call.
        throw new UnsupportedOperationException();
    }

    @Override
    public DynamicallySizedLongArray clone() {
        // Clones the current wrapper and shares the factory, so the copy grows on its own.
        return new DynamicallySizedLongArray(dataStructureFactory, array.clone());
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
