package oracle.pgx.runtime.property.impl;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.property.GmPoint2DProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResourceWrapper;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeMultiByteArray;

/**
 * A {@link GmProperty} for {@link Point2D} vertex or edge properties.
 */
public final class Point2DProperty extends SynchronizedMemoryResourceWrapper implements GmPoint2DProperty {

    /**
     * Backing array holding the longitude and latitude of each entry of this {@link Point2DProperty}.
     */
    public final MultiByteArray array;

    /**
     * Each entry is two doubles, longitude then latitude. With 8-byte doubles, that is 16 bytes,
     * with latitude starting at byte 8.
     */
    public static final int POINT2D_ENTRY_SIZE =
            (int) (UnsafeUtils.SIZE_OF_Double + UnsafeUtils.SIZE_OF_Double);
    public static final int LONGITUDE_OFFSET = 0;
    public static final int LATITUDE_OFFSET = (int) UnsafeUtils.SIZE_OF_Double;

    /**
     * Creates a new {@link Point2DProperty} of the given size; each entry stores the longitude value followed by the
     * latitude value.
     *
     * @param size
     *            size of the property
     */
    public Point2DProperty(long size) {
        this(DataStructureFactoryUtils.getDataStructureFactory().allocateMultiByteArray(size, POINT2D_ENTRY_SIZE));
    }

    /**
     * Creates a new {@link Point2DProperty} backed by the given {@link MultiByteArray}.
     * <p>
     * Each entry of the array must hold two doubles: a longitude value and a latitude value.
     *
     * @param array
     *            the underlying array
     * @throws IllegalStateException if the entry size of the array does not fit two doubles
     */
    public Point2DProperty(MultiByteArray array) {
        super(array);
        // All accessors read and write at the fixed offsets above, so an array with any other
        // entry size is rejected here.
        if (array.getSizeOfEntry() != POINT2D_ENTRY_SIZE) {
            throw new IllegalStateException(
                    ErrorMessages.getMessage("SIZE_OF_ENTRY_OF_MULTI_BYTE_ARRAY_NOT_EQUAL",
                            array.getSizeOfEntry(), POINT2D_ENTRY_SIZE));
        }
        this.array = array;
    }

    /**
     * Creates a new {@link Point2DProperty} and initializes it with the values in the given array.
     *
     * @param array
     *            the Point2D values
     */
    public Point2DProperty(Point2D[] array) {
        this(array.length);
        // A Point2D's X is stored as longitude and its Y as latitude, matching get().
        for (int i = 0; i < array.length; i++) {
            this.array.setDouble(i, LONGITUDE_OFFSET, array[i].getX());
            this.array.setDouble(i, LATITUDE_OFFSET, array[i].getY());
        }
    }

    @Override
    public final Point2D get(long idx) {
        // A new Point2D is built on every call; changing it does not write back into the array.
        return new Point2D(getLongitude(idx), getLatitude(idx));
    }

    @Override
    public double getLongitude(long idx) {
        return array.getDouble(idx, LONGITUDE_OFFSET);
    }

    @Override
    public double getLatitude(long idx) {
        return array.getDouble(idx, LATITUDE_OFFSET);
    }

    @Override
    public final void set(long idx, Point2D val) {
        array.setDouble(idx, LONGITUDE_OFFSET, val.getX());
        array.setDouble(idx, LATITUDE_OFFSET, val.getY());
    }

    @Override
    public final void set(long idx, double longitude, double latitude) {
        array.setDouble(idx, LONGITUDE_OFFSET, longitude);
        array.setDouble(idx, LATITUDE_OFFSET, latitude);
    }

    @Override
    public Point2D GET(long idx) {
        return get(idx);
    }

    @Override
    public void SET(long idx, Point2D val) {
        set(idx, val);
    }

    @Override
    public void fill(Point2D val, long fromIndex, long toIndex) {
        // Writes one entry at a time; nothing is written when fromIndex >= toIndex.
        for (long idx = fromIndex; idx < toIndex; ++idx) {
            set(idx, val);
        }
    }

    @Override
    public long size() {
        return array.length();
    }

    @Override
    public Point2DProperty clone() {
        // Only works when the backing array is an UnsafeMultiByteArray; any other MultiByteArray
        // fails the cast with a ClassCastException.
        return new Point2DProperty(((UnsafeMultiByteArray) array).clone());
    }

    @Override
    public void setAll(long dstFrom, GenericArray<Point2D> src, long srcFrom, long numProps) {
        // Reads each source element twice, once for X and once for Y; a null element throws.
        for (long i = 0; i < numProps; ++i) {
            array.setDouble(dstFrom + i, LONGITUDE_OFFSET, src.get(srcFrom + i).getX());
            array.setDouble(dstFrom + i, LATITUDE_OFFSET, src.get(srcFrom + i).getY());
        }
    }

    @Override
    public void setAll(long dstFrom, UnsafeMultiByteArray src, long srcFrom, long numProps) {
        // Raw bytes are copied from src into this property; entries are not converted.
        ArrayUtils.arrayCopySequential(src, srcFrom, array, dstFrom, numProps);
    }

    @Override
    public void copy(long from, GmProperty<Point2D> o, long to, long len) {
        // The class must match exactly; other GmProperty<Point2D> implementations are rejected.
        if (o.getClass() != Point2DProperty.class) {
            throw new IllegalArgumentException();
        }
        Point2DProperty other = (Point2DProperty) o;
        // Entries go from this property, starting at from, into o, starting at to.
        ArrayUtils.arrayCopySequential(array, from, other.array, to, len);
    }

    @Override
    public long getSizeInBytes() {
        // 1,000 entries of 16 bytes each give 16,000 bytes.
        return size() * array.getSizeOfEntry();
    }

    @Override
    public PropertyType getType() {
        return PropertyType.POINT2D;
    }

    @Override
    public MultiByteArray getArray() {
        return array;
    }
}
