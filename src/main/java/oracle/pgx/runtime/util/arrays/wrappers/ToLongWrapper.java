/*
 * Stores long values in byte, short, int or long storage behind the LongArray interface, with
 * allocateFittingArray choosing the narrowest storage that holds a known minimum and maximum.
 * Reads widen the stored element and writes narrow it by cast. Callers therefore check fitsValue,
 * and when a value falls outside the current range they switch to the wrapper returned by
 * growAndSet. The long and int variants forward compareAndSet to their storage; the short and byte
 * variants inherit the throwing default. Lifetime, locking and size calls go straight to the
 * wrapped array.
 */
package oracle.pgx.runtime.util.arrays.wrappers;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.ByteArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.ShortArray;

public abstract class ToLongWrapper<A extends ArrayInterface & SynchronizedMemoryResource> implements LongArray {

    protected final A backingArray;

    /**
     * Tries the four tiers from narrowest to widest and takes the first whose range holds both
     * bounds. For example, with min 0 and max 40000, 40000 exceeds both the byte and short maxima
     * but fits an int, so an IntToLongArray is returned.
     */
    public static ToLongWrapper<?> allocateFittingArray(DataStructureFactory dataStructureFactory, long length, long min,
            long max, Initialize init) {
        if (ByteToLongArray.fits(min) && ByteToLongArray.fits(max)) {
            return new ByteToLongArray(dataStructureFactory, length, init);
        } else if (ShortToLongArray.fits(min) && ShortToLongArray.fits(max)) {
            return new ShortToLongArray(dataStructureFactory, length, init);
        } else if (IntToLongArray.fits(min) && IntToLongArray.fits(max)) {
            return new IntToLongArray(dataStructureFactory, length, init);
        } else {
            return new LongToLongArray(dataStructureFactory, length, init);
        }
    }

    ToLongWrapper(final A backingArray) {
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
     * Kept by the short and byte variants, which do not override it, so compare-and-set throws on
     * those two.
     */
    @Override
    public boolean compareAndSet(long index, long expected, long value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isAllocated() {
        return backingArray.isAllocated();
    }

    @Override
    public abstract ToLongWrapper<A> clone();

    // copies the contents into a wider array that can hold val, then sets it at index
    public abstract ToLongWrapper<?> growAndSet(DataStructureFactory dsf, long index, long val);

    public abstract boolean fitsValue(long value);

    @Override
    public long getSizeInBytes() {
        return backingArray.getSizeInBytes();
    }

    /**
     * Widest tier: holds any long, so fitsValue is always true and growAndSet throws.
     */
    public static final class LongToLongArray extends ToLongWrapper<LongArray> {

        public LongToLongArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateLongArray(length, init));
        }

        LongToLongArray(LongArray backingArray) {
            super(backingArray);
        }

        @Override
        public long get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, long value) {
            backingArray.set(index, value);
        }

        /**
         * Forwards directly, since the stored and requested widths match.
         */
        @Override
        public boolean compareAndSet(long index, long expected, long value) {
            return backingArray.compareAndSet(index, expected, value);
        }

        @Override
        public ToLongWrapper<LongArray> clone() {
            return new LongToLongArray(backingArray.clone());
        }

        @Override
        public ToLongWrapper<?> growAndSet(DataStructureFactory dsf, long index, long val) {
            throw new IllegalStateException("cannot grow, index: " + index + " value: " + val);
        }

        @Override
        public boolean fitsValue(long value) {
            return true;
        }
    }

    public static final class IntToLongArray extends ToLongWrapper<IntArray> {

        public IntToLongArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateIntArray(length, init));
        }

        IntToLongArray(IntArray backingArray) {
            super(backingArray);
        }

        @Override
        public long get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, long value) {
            // The cast keeps the low 32 bits, so 4294967297 would be stored as 1.
            backingArray.set(index, (int) value);
        }

        @Override
        public boolean compareAndSet(long index, long expected, long value) {
            // The narrowing is checked only by the asserts below, which run only when assertions
            // are enabled. Otherwise an out-of-range argument is truncated first; for example, an
            // expected value of 4294967297 is compared as 1.
            int expInt = (int) expected;
            int valueInt = (int) value;
            assert expInt == expected;
            assert valueInt == value;
            return backingArray.compareAndSet(index, expInt, valueInt);
        }

        @Override
        public ToLongWrapper<IntArray> clone() {
            return new IntToLongArray(backingArray.clone());
        }

        @Override
        public ToLongWrapper<?> growAndSet(DataStructureFactory dsf, long index, long val) {
            // Int storage can only grow to long, so no range test on val is needed here.
            LongArray newArr = dsf.allocateLongArray(length(), Initialize.NO_INIT);
            ToLongWrapper<?> newArrWrapper = new LongToLongArray(newArr);
            // Copies between the two wrappers, so each element is read widened from int and
            // written as a long.
            ArrayUtils.arrayCopySequential(this, newArrWrapper);
            // Written last so that the copy does not overwrite the new value at index.
            newArrWrapper.set(index, val);
            return newArrWrapper;
        }

        @Override
        public boolean fitsValue(long value) {
            return fits(value);
        }

        public static boolean fits(long value) {
            // Static range test on the int limits, used by allocateFittingArray and by the
            // narrower tiers' growAndSet.
            return value >= Integer.MIN_VALUE && value <= Integer.MAX_VALUE;
        }

    }

    public static final class ShortToLongArray extends ToLongWrapper<ShortArray> {

        public ShortToLongArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateShortArray(length, init));
        }

        ShortToLongArray(ShortArray backingArray) {
            super(backingArray);
        }

        @Override
        public ToLongWrapper<?> growAndSet(DataStructureFactory dsf, long index, long val) {
            ToLongWrapper<?> newArr;
            // Chooses the narrowest tier that holds val: 70000 fits an int, while 5000000000 needs
            // long storage.
            if (IntToLongArray.fits(val)) {
                newArr = new IntToLongArray(dsf.allocateIntArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            } else {
                newArr = new LongToLongArray(dsf.allocateLongArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            }
            // The new value is set after the copy in either branch, so the old element at index
            // does not replace it.
            newArr.set(index, val);
            return newArr;
        }

        @Override
        public boolean fitsValue(long value) {
            return fits(value);
        }

        public static boolean fits(long value) {
            // Inclusive range -32768 to 32767.
            return value >= Short.MIN_VALUE && value <= Short.MAX_VALUE;
        }

        @Override
        public long get(long index) {
            // The stored short is sign-extended when widened to the long result.
            return backingArray.get(index);
        }

        @Override
        public void set(long index, long value) {
            // The cast keeps the low 16 bits. Out-of-range values wrap, so check fits first.
            backingArray.set(index, (short) value);
        }

        @Override
        public ToLongWrapper<ShortArray> clone() {
            return new ShortToLongArray(backingArray.clone());
        }
    }

    public static final class ByteToLongArray extends ToLongWrapper<ByteArray> {

        public ByteToLongArray(DataStructureFactory dsf, long length, Initialize init) {
            this(dsf.allocateByteArray(length, init));
        }

        ByteToLongArray(ByteArray backingArray) {
            super(backingArray);
        }

        @Override
        public ToLongWrapper<?> growAndSet(DataStructureFactory dsf, long index, long val) {
            ToLongWrapper<?> newArr;
            // Tries short, then int, then long storage: 300 gives short storage, 70000 int storage
            // and 5000000000 long storage.
            if (ShortToLongArray.fits(val)) {
                newArr = new ShortToLongArray(dsf.allocateShortArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            } else if (IntToLongArray.fits(val)) {
                newArr = new IntToLongArray(dsf.allocateIntArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            } else {
                newArr = new LongToLongArray(dsf.allocateLongArray(length(), Initialize.NO_INIT));
                ArrayUtils.arrayCopySequential(this, newArr);
            }
            // Written after the copy, and the receiver is left unchanged; callers use the returned
            // wrapper from here on.
            newArr.set(index, val);
            return newArr;
        }

        @Override
        public boolean fitsValue(long value) {
            return fits(value);
        }

        public static boolean fits(long value) {
            // Inclusive range -128 to 127.
            return value >= Byte.MIN_VALUE && value <= Byte.MAX_VALUE;
        }

        @Override
        public long get(long index) {
            return backingArray.get(index);
        }

        @Override
        public void set(long index, long value) {
            // The cast keeps the low 8 bits, so 200 reads back as -56 and 300 as 44.
            backingArray.set(index, (byte) value);
        }

        @Override
        public ToLongWrapper<ByteArray> clone() {
            // The copy stays in the byte tier, with its own storage obtained from the backing
            // array's clone.
            return new ByteToLongArray(backingArray.clone());
        }

    }

}
