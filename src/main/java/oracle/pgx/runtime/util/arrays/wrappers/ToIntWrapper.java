/*
 * Stores int values in byte, short or int storage behind one IntArray interface, so values with a
 * small known range take less memory. allocateFittingArray picks the narrowest storage that holds
 * both given bounds. Reads widen the stored element and writes narrow it by a plain cast, so
 * callers check fitsValue before set. When a value does not fit, callers call growAndSet and
 * continue with the returned wrapper. Length, locking, freeing and size queries are all forwarded
 * to the single wrapped array.
 */
package oracle.pgx.runtime.util.arrays.wrappers;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.ShortArray;

/**
 * The two bounds on A let the shared methods below forward both array calls and lock or free calls
 * to one field.
 */
public abstract class ToIntWrapper<A extends ArrayInterface & SynchronizedMemoryResource> implements IntArray {

    /**
     * Holds every element; the subclasses differ only in the element width of this array and in
     * how get and set convert to it.
     */
    protected final A backingArray;

    /**
     * Tests both bounds against the byte range, then the short range, and otherwise uses int
     * storage. For example, with min -5 and max 200, -5 fits a byte but 200 exceeds 127; both fit
     * a short, so a ShortToIntArray is returned. The bounds must cover every value later stored,
     * since set narrows without checking.
     */
    public static ToIntWrapper<?> allocateFittingArray(DataStructureFactory dataStructureFactory, long length, int min,
            int max, Initialize init) {
        if (ByteToIntArray.fits(min) && ByteToIntArray.fits(max)) {
            return new ByteToIntArray(dataStructureFactory, length, init);
        } else if (ShortToIntArray.fits(min) && ShortToIntArray.fits(max)) {
            return new ShortToIntArray(dataStructureFactory, length, init);
        } else {
            return new IntToIntArray(dataStructureFactory, length, init);
        }
    }

    ToIntWrapper(final A backingArray) {
        this.backingArray = backingArray;
    }

    @Override
    public void free() {
        backingArray.free();
    }

    @Override
    public void close() {
        backingArray.close();
    }

    @Override
    public long length() {
        return backingArray.length();
    }

    @Override
    public void lock() {
        backingArray.lock();
    }

    @Override
    public boolean tryLock() {
        return backingArray.tryLock();
    }

    @Override
    public void unlock() {
        backingArray.unlock();
    }

    /**
     * None of the three int wrappers overrides this, so compare-and-set throws
     * UnsupportedOperationException on each of them.
     */
    @Override
    public boolean compareAndSet(long index, int expected, int value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAllocated() {
        return backingArray.isAllocated();
    }

    @Override
    public abstract ToIntWrapper<A> clone();

    // copies the contents into a wider array that can hold val, then sets it at index
    public abstract ToIntWrapper<?> growAndSet(DataStructureFactory dsf, long index, int val);

    /**
     * True when set can store value without the narrowing cast changing it; this decides between
     * calling set and calling growAndSet.
     */
    public abstract boolean fitsValue(int value);

    @Override
    public long getSizeInBytes() {
        return backingArray.getSizeInBytes();
    }

    /**
     * Full-width tier: fitsValue is always true and growAndSet throws, because there is no wider
     * int storage to move to.
     */
    public static final class IntToIntArray extends ToIntWrapper<IntArray> {

        public IntToIntArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateIntArray(length, init));
        }

        IntToIntArray(IntArray backingArray) {
            super(backingArray);
        }

        @Override
        public int get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, int value) {
            backingArray.set(index, value);
        }

        @Override
        public ToIntWrapper<IntArray> clone() {
            return new IntToIntArray(backingArray.clone());
        }

        @Override
        public ToIntWrapper<?> growAndSet(DataStructureFactory dsf, long index, int val) {
            throw new IllegalStateException("cannot grow, index: " + index + " value: " + val);
        }

        @Override
        public boolean fitsValue(int value) {
            return true;
        }
    }

    public static final class ShortToIntArray extends ToIntWrapper<ShortArray> {

        public ShortToIntArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateShortArray(length, init));
        }

        ShortToIntArray(ShortArray backingArray) {
            super(backingArray);
        }

        @Override
        public ToIntWrapper<?> growAndSet(DataStructureFactory dsf, long index, int val) {
            // Allocated without initialization; its elements come from the copy below.
            IntArray newArr = dsf.allocateIntArray(length(), Initialize.NO_INIT);
            ArrayUtils.arrayCopySequential(this, newArr);
            // The write comes after the copy, so the old element at index cannot overwrite the new
            // value.
            newArr.set(index, val);
            // The receiver is neither changed nor freed here; later reads and writes must go
            // through the returned wrapper.
            return new IntToIntArray(newArr);
        }

        @Override
        public boolean fitsValue(int value) {
            return fits(value);
        }

        public static boolean fits(int value) {
            // Inclusive range -32768 to 32767. Static so that allocateFittingArray can test bounds
            // before any array exists.
            return value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
        }

        @Override
        public int get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, int value) {
            // The cast keeps the low 16 bits, so 40000 would be stored and read back as -25536.
            backingArray.set(index, (short) value);
        }

        @Override
        public ToIntWrapper<ShortArray> clone() {
            return new ShortToIntArray(backingArray.clone());
        }

    }

    public static final class ByteToIntArray extends ToIntWrapper<ByteArray> {

        public ByteToIntArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateByteArray(length, init));
        }

        ByteToIntArray(ByteArray backingArray) {
            super(backingArray);
        }

        @Override
        public ToIntWrapper<?> growAndSet(DataStructureFactory dsf, long index, int val) {
            ToIntWrapper<?> newArr;
            // Takes the narrowest tier that holds val: 300 leads to short storage, 70000 to int
            // storage.
            if (ShortToIntArray.fits(val)) {
                newArr = new ShortToIntArray(dsf.allocateShortArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            } else {
                newArr = new IntToIntArray(dsf.allocateIntArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            }
            // Written after the copy so that the copied old element does not replace it.
            newArr.set(index, val);
            return newArr;
        }

        @Override
        public boolean fitsValue(int value) {
            return fits(value);
        }

        public static boolean fits(int value) {
            // Inclusive range -128 to 127, also used by allocateFittingArray on the bounds.
            return value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE;
        }

        @Override
        public int get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, int value) {
            // The cast keeps the low 8 bits, so 200 would read back as -56.
            backingArray.set(index, (byte) value);
        }

        @Override
        public ToIntWrapper<ByteArray> clone() {
            return new ByteToIntArray(backingArray.clone());
        }

    }

}
