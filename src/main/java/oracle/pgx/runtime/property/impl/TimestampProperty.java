/*
 * Stores one LocalDateTime per index as a long millisecond value in a LongArray. Values are
 * encoded with TemporalTypeUtils.getMillisFromTimestamp and decoded with parseTimestamp. The long
 * overloads and getTimestampArray give direct access to these encoded values. Bulk fill and copy
 * work on the raw longs through ArrayUtils sequential helpers, and the superclass wraps the same
 * array as the managed memory resource.
 */
package oracle.pgx.runtime.property.impl;

import java.time.LocalDateTime;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmTimestampProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class TimestampProperty extends SynchronizedMemoryResourceWrapper implements GmTimestampProperty {

    /**
     * One long per entry, in the encoding produced by getMillisFromTimestamp; writes through this
     * public field or through getTimestampArray skip that conversion.
     */
    public final LongArray array;

    public TimestampProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateLongArray(size));
    }

    public TimestampProperty(LongArray array) {
        super(array);
        this.array = array;
    }

    /**
     * Allocates storage of the same length and then encodes each element in order.
     */
    public TimestampProperty(LocalDateTime[] array) {
        this(array.length);
        for (int i=0; i<array.length; i++) {
            this.array.set(i, TemporalTypeUtils.getMillisFromTimestamp(array[i]));
        }
    }

    @Override
    public final LocalDateTime get(long idx) {
        return TemporalTypeUtils.parseTimestamp(array.get(idx));
    }

    @Override
    public long getTime(long idx) {
        return array.get(idx);
    }

    @Override
    public final void set(long idx, LocalDateTime val) {
        array.set(idx, TemporalTypeUtils.getMillisFromTimestamp(val));
    }

    @Override
    public final void set(long idx, long milliseconds) {
        array.set(idx, milliseconds);
    }

    @Override
    public LocalDateTime GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, LocalDateTime val) {
        set(idx, val);
    }

    @Override
    public void fill(LocalDateTime val, long fromIndex, long toIndex) {
        // A null value is filled as 0 instead of being passed to the converter.
        long longValue = val == null ? 0 : TemporalTypeUtils.getMillisFromTimestamp(val);
        ArrayUtils.fillSequential(array, longValue, fromIndex, toIndex);
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public TimestampProperty clone() {
        // Returns a property backed by a cloned array, so it does not share writes with this one.
        return new TimestampProperty(array.clone());
    }

    @Override
    public void setAll(long dstFrom, GenericArray<LocalDateTime> src, long srcFrom, long numProps) {
        // Copies numProps values from src starting at srcFrom into the property starting at
        // dstFrom.
        for (long i=0; i < numProps; i++) {
            // Each element is converted as it is read from src, so the source must contain
            // LocalDateTime objects, not encoded longs.
            array.set(dstFrom + i, TemporalTypeUtils.getMillisFromTimestamp(src.get(srcFrom + i)));
        }
    }

    @Override
    public void setAll(long dstFrom, LongArray src, long srcFrom, long numProps) {
        // Copies the encoded longs as they are, so src must use the same millisecond encoding.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long fromIndex, GmProperty<LocalDateTime> o, long toIndex, long length) {
        // Only an exact TimestampProperty is accepted; values are copied from this property at
        // fromIndex into o at toIndex.
        if (o.getClass() != TimestampProperty.class) {
            throw new IllegalArgumentException();
        }
        TimestampProperty other = (TimestampProperty) o;
        ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
    }

    @Override
    public long getSizeInBytes() {
        // Counts 8 bytes per entry, for example 1000 entries take 8000 bytes.
        return size() * UnsafeUtils.SIZE_OF_Long;
    }

    @Override
    public PropertyType getType() {
        return PropertyType.TIMESTAMP;
    }

    @Override
    public LongArray getTimestampArray() {
        return array;
    }
}
