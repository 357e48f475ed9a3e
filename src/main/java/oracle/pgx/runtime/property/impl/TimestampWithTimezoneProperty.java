/*
 * Stores one OffsetDateTime per index as a 12-byte entry in a MultiByteArray: a long millisecond
 * value for the local date-time, followed by an int offset in seconds. Writes split the value with
 * toLocalDateTime and getOffset, and reads join the two fields again through
 * TemporalTypeUtils.parseTimestampWithTimezone. Raw overloads read or write the fields directly.
 * Whole-entry copies rely on the entry size that the constructor checks.
 */
package oracle.pgx.runtime.property.impl;

import java.time.OffsetDateTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimestampWithTimezoneProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

public final class TimestampWithTimezoneProperty extends SynchronizedMemoryResourceWrapper implements GmTimestampWithTimezoneProperty {

    public final MultiByteArray array;
    // each entry holds the timestamp in milliseconds followed by the offset in seconds
    public static final int TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE = (int)(UnsafeUtils.SIZE_OF_Long + UnsafeUtils.SIZE_OF_Int);

    /**
     * The long timestamp field starts at byte 0 of each entry.
     */
    public static final int TIMESTAMP_PART_OFFSET = 0;
    /**
     * The offset field starts at byte 8, right after the long.
     */
    public static final int TIMEZONE_PART_OFFSET = (int)UnsafeUtils.SIZE_OF_Long;


    public TimestampWithTimezoneProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateMultiByteArray(size, TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE));
    }

    public TimestampWithTimezoneProperty(MultiByteArray array) {
        super(array);
        // Rejects arrays with any other entry width, since the field offsets assume exactly 12
        // bytes.
        if (array.getSizeOfEntry() != TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE) {
            throw new IllegalStateException(ErrorMessages.getMessage(
                    "SIZE_OF_ENTRY_OF_MULTI_BYTE_ARRAY_NOT_EQUAL", array.getSizeOfEntry(), TIMESTAMP_WITH_TIMEZONE_ENTRY_SIZE));
        }
        this.array = array;
    }

    public TimestampWithTimezoneProperty(OffsetDateTime[] array) {
        this(array.length);
        for (int i=0; i<array.length; i++) {
            // Only the local date-time is encoded, so 10:00 at +01:00 and 09:00 at +00:00 store
            // different timestamp fields even though they denote the same instant.
            this.array.setLong(i, TIMESTAMP_PART_OFFSET, TemporalTypeUtils.getMillisFromTimestamp(array[i].toLocalDateTime()));
            this.array.setInt(i, TIMEZONE_PART_OFFSET, array[i].getOffset().getTotalSeconds());
        }
    }

    @Override
    public final OffsetDateTime get(long idx) {
        // Decodes the long and int fields of the entry and combines them into the result.
        return TemporalTypeUtils.parseTimestampWithTimezone(getTimestamp(idx), getOffset(idx));
    }

    @Override
    public long getTimestamp(long idx) {
        return array.getLong(idx, TIMESTAMP_PART_OFFSET);
    }

    @Override
    public int getOffset(long idx) {
        return array.getInt(idx, TIMEZONE_PART_OFFSET);
    }

    @Override
    public final void set(long idx, OffsetDateTime val) {
        // Encodes the local date-time part, then writes the offset, matching the constructor's
        // layout.
        array.setLong(idx, TIMESTAMP_PART_OFFSET, TemporalTypeUtils.getMillisFromTimestamp(val.toLocalDateTime()));
        array.setInt(idx, TIMEZONE_PART_OFFSET, val.getOffset().getTotalSeconds());
    }

    @Override
    public final void set(long idx, long msTimestamp, int secondsOffset) {
        array.setLong(idx, TIMESTAMP_PART_OFFSET, msTimestamp);
        array.setInt(idx, TIMEZONE_PART_OFFSET, secondsOffset);
    }

    @Override
    public OffsetDateTime GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, OffsetDateTime val) {
        set(idx, val);
    }

    @Override
    public void fill(OffsetDateTime val, long fromIndex, long toIndex) {
        // Each entry is written through set, so both fields are encoded again for every index in
        // the range.
        for (long idx = fromIndex; idx < toIndex; idx++) {
            set(idx, val);
        }
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public TimestampWithTimezoneProperty clone() {
        // The cast to UnsafeMultiByteArray is needed to clone; a different MultiByteArray
        // implementation throws ClassCastException.
        return new TimestampWithTimezoneProperty(((UnsafeMultiByteArray) array).clone());
    }

    @Override
    public void setAll(long dstFrom, GenericArray<OffsetDateTime> src, long srcFrom, long numProps) {
        // Copies numProps values from src starting at srcFrom into the property starting at
        // dstFrom.
        for (long i=0; i < numProps; i++) {
            // src.get is called once for each of the two fields of every element.
            array.setLong(dstFrom + i, TIMESTAMP_PART_OFFSET, TemporalTypeUtils.getMillisFromTimestamp(src.get(srcFrom + i).toLocalDateTime()));
            array.setInt(dstFrom + i, TIMEZONE_PART_OFFSET, src.get(srcFrom + i).getOffset().getTotalSeconds());
        }
    }

    @Override
    public void setAll(long dstFrom, UnsafeMultiByteArray src, long srcFrom, long numProps) {
        // Copies raw 12-byte entries, so src must already use this layout.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<OffsetDateTime> o, long toIndex, long length) {
        // Exact class match only; entries move from this property at fromIndex into o at toIndex.
        if (o.getClass() != TimestampWithTimezoneProperty.class) {
            throw new IllegalArgumentException();
        }
        TimestampWithTimezoneProperty other = (TimestampWithTimezoneProperty) o;
        ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
    }

    @Override
    public long getSizeInBytes() {
        // For example, 1000 entries * 12 bytes = 12000 bytes.
        return size() * array.getSizeOfEntry();
    }

    @Override
    public PropertyType getType() {
        return PropertyType.TIMESTAMP_WITH_TIMEZONE;
    }

    @Override
    public MultiByteArray getArray() {
        return array;
    }


}
