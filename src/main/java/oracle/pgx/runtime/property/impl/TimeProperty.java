/*
 * Stores one LocalTime per index as an int count of milliseconds since midnight in an IntArray,
 * converting on each typed read and write. Typed setters convert through ChronoField.MILLI_OF_DAY,
 * and typed getters rebuild the value with TemporalTypeUtils.parseTimeFromMillis. The int
 * overloads and getTimeArray read and write the raw millisecond values without conversion. Bulk
 * operations hand the backing array to ArrayUtils sequential helpers. The same array is passed to
 * the superclass, which wraps it as the managed memory resource.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimeProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

public final class TimeProperty extends SynchronizedMemoryResourceWrapper implements GmTimeProperty {

    /**
     * One int per entry, holding milliseconds of the day; because the field is public and also
     * returned by getTimeArray, writes through it skip the LocalTime conversion.
     */
    public final IntArray array;

    public TimeProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateIntArray(size));
    }

    public TimeProperty(IntArray array) {
        super(array);
        this.array = array;
    }

    /**
     * Allocates an array of the same length and then converts element by element; a null element
     * throws NullPointerException when get is called on it.
     */
    public TimeProperty(LocalTime[] array) {
        this(array.length);
        for (int i=0; i<array.length; i++) {
            // For example, 13:45:30.250 is stored as 13*3600000 + 45*60000 + 30*1000 + 250 =
            // 49530250.
            this.array.set(i, array[i].get(ChronoField.MILLI_OF_DAY));
        }
    }

    @Override
    public final LocalTime get(long idx) {
        return TemporalTypeUtils.parseTimeFromMillis(array.get(idx));
    }

    @Override
    public int getTime(long idx) {
        return array.get(idx);
    }

    @Override
    public final void set(long idx, LocalTime val) {
        array.set(idx, val.get(ChronoField.MILLI_OF_DAY));
    }

    @Override
    public final void set(long idx, int milliseconds) {
        array.set(idx, milliseconds);
    }

    @Override
    public LocalTime GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, LocalTime val) {
        set(idx, val);
    }

    @Override
    public void fill(LocalTime val, long fromIndex, long toIndex) {
        // A null value is stored as 0 instead of raising an error, so the whole range still gets
        // filled.
        int longValue = val == null ? 0 : val.get(ChronoField.MILLI_OF_DAY);
        ArrayUtils.fillSequential(array, longValue, fromIndex, toIndex);
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public TimeProperty clone() {
        // The new property wraps a clone of the backing array, so later writes to either property
        // are not seen by the other.
        return new TimeProperty(array.clone());
    }

    @Override
    public void setAll(long dstFrom, GenericArray<LocalTime> src, long srcFrom, long numProps) {
        // Copies numProps values from src starting at srcFrom into the property starting at
        // dstFrom.
        for (long i=0; i < numProps; i++) {
            // Each source element is converted on its own; a null element in src throws
            // NullPointerException partway through, leaving earlier entries already written.
            array.set(dstFrom + i, src.get(srcFrom + i).get(ChronoField.MILLI_OF_DAY));
        }
    }

    @Override
    public void setAll(long dstFrom, IntArray src, long srcFrom, long numProps) {
        // Copies raw millisecond ints, so src must already hold values in the same encoding.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<LocalTime> o, long toIndex, long length) {
        // Requires the exact same class, so a different GmProperty implementation is rejected
        // before the cast; data flows from this property at fromIndex into o at toIndex.
        if (o.getClass() != TimeProperty.class) {
            throw new IllegalArgumentException();
        }
        TimeProperty other = (TimeProperty) o;
        ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
    }

    @Override
    public long getSizeInBytes() {
        return size() * UnsafeUtils.SIZE_OF_Long;
    }

    @Override
    public PropertyType getType() {
        return PropertyType.TIME;
    }

    @Override
    public IntArray getTimeArray() {
        return array;
    }
}
