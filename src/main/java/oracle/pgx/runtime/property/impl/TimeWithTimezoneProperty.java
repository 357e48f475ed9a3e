/*
 * Stores one OffsetTime per index as a fixed-size entry in a MultiByteArray: an int with
 * milliseconds of the day followed by an int with the zone offset in seconds. Typed accessors
 * split an OffsetTime into these two fields on write and join them again through
 * TemporalTypeUtils.parseTimeWithTimezone on read. Overloads that take or return raw ints skip the
 * conversion. Bulk copies move whole entries through ArrayUtils, so source and target must share
 * this layout, and the constructor enforces that layout by checking the entry size.
 */
package oracle.pgx.runtime.property.impl;

import java.time.OffsetTime;
import java.time.temporal.ChronoField;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimeWithTimezoneProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public final class TimeWithTimezoneProperty extends SynchronizedMemoryResourceWrapper implements GmTimeWithTimezoneProperty {

    public final MultiByteArray array;
    // each entry holds the milliseconds of the day followed by the offset in seconds
    public static final int TIME_WITH_TIMEZONE_ENTRY_SIZE = (int)(UnsafeUtils.SIZE_OF_Int + UnsafeUtils.SIZE_OF_Int);

    /**
     * Byte position of the milliseconds-of-day field inside an entry.
     */
    public static final int TIME_PART_OFFSET = 0;
    /**
     * Byte position of the offset-seconds field; it directly follows the time int.
     */
    public static final int TIMEZONE_PART_OFFSET = (int)UnsafeUtils.SIZE_OF_Int;


    public TimeWithTimezoneProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateMultiByteArray(size, TIME_WITH_TIMEZONE_ENTRY_SIZE));
    }

    public TimeWithTimezoneProperty(MultiByteArray array) {
        super(array);
        // Rejects an array whose entries are not exactly two ints wide, because the fixed field
        // offsets would otherwise read the wrong bytes.
        if (array.getSizeOfEntry() != TIME_WITH_TIMEZONE_ENTRY_SIZE) {
            throw new IllegalStateException(ErrorMessages.getMessage(
                    "SIZE_OF_ENTRY_OF_MULTI_BYTE_ARRAY_NOT_EQUAL", array.getSizeOfEntry(), TIME_WITH_TIMEZONE_ENTRY_SIZE));
        }
        this.array = array;
    }

    public TimeWithTimezoneProperty(OffsetTime[] array) {
        this(array.length);
        for (int i=0; i<array.length; i++) {
            // For example, 09:30 at +02:00 is stored as time 34200000 and offset 7200.
            this.array.setInt(i, TIME_PART_OFFSET, array[i].get(ChronoField.MILLI_OF_DAY));
            this.array.setInt(i, TIMEZONE_PART_OFFSET, array[i].getOffset().getTotalSeconds());
        }
    }

    @Override
    public final OffsetTime get(long idx) {
        // Reads both fields of the entry and combines them into an OffsetTime.
        return TemporalTypeUtils.parseTimeWithTimezone(getTime(idx), getOffset(idx));
    }

    @Override
    public int getTime(long idx) {
        return array.getInt(idx, TIME_PART_OFFSET);
    }

    @Override
    public int getOffset(long idx) {
        return array.getInt(idx, TIMEZONE_PART_OFFSET);
    }

    @Override
    public final void set(long idx, OffsetTime val) {
        // Writes the time field first and the offset field second, using the same encoding as the
        // array constructor.
        array.setInt(idx, TIME_PART_OFFSET, val.get(ChronoField.MILLI_OF_DAY));
        array.setInt(idx, TIMEZONE_PART_OFFSET, val.getOffset().getTotalSeconds());
    }

    @Override
    public final void set(long idx, int msTime, int secondsOffset) {
        array.setInt(idx, TIME_PART_OFFSET, msTime);
        array.setInt(idx, TIMEZONE_PART_OFFSET, secondsOffset);
    }

    @Override
    public OffsetTime GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, OffsetTime val) {
        set(idx, val);
    }

    @Override
    public void fill(OffsetTime val, long fromIndex, long toIndex) {
        // Each entry is written through set, one index at a time, so both fields get the same
        // value across the range.
        for (long idx = fromIndex; idx < toIndex; idx++) {
            set(idx, val);
        }
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public TimeWithTimezoneProperty clone() {
        // The backing array is cast to UnsafeMultiByteArray to clone it; any other MultiByteArray
        // implementation would throw ClassCastException here.
        return new TimeWithTimezoneProperty(((UnsafeMultiByteArray) array).clone());
    }

    @Override
    public void setAll(long dstFrom, GenericArray<OffsetTime> src, long srcFrom, long numProps) {
        // Copies numProps values from src starting at srcFrom into the property starting at
        // dstFrom.
        for (long i=0; i < numProps; i++) {
            // src.get is called once for each field, so every source element is looked up twice.
            array.setInt(dstFrom + i, TIME_PART_OFFSET, src.get(srcFrom + i).get(ChronoField.MILLI_OF_DAY));
            array.setInt(dstFrom + i, TIMEZONE_PART_OFFSET, src.get(srcFrom + i).getOffset().getTotalSeconds());
        }
    }

    @Override
    public void setAll(long dstFrom, UnsafeMultiByteArray src, long srcFrom, long numProps) {
        // Copies whole entries as raw bytes, so src must use the same two-int layout.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<OffsetTime> o, long toIndex, long length) {
        // Only another TimeWithTimezoneProperty is accepted; entries move from this property at
        // fromIndex into o at toIndex.
        if (o.getClass() != TimeWithTimezoneProperty.class) {
            throw new IllegalArgumentException();
        }
        TimeWithTimezoneProperty other = (TimeWithTimezoneProperty) o;
        ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
    }

    @Override
    public long getSizeInBytes() {
        // Uses the array's own entry size, for example 1000 entries * 8 bytes = 8000 bytes.
        return size() * array.getSizeOfEntry();
    }

    @Override
    public PropertyType getType() {
        return PropertyType.TIME_WITH_TIMEZONE;
    }

    @Override
    public MultiByteArray getArray() {
        return array;
    }


}
