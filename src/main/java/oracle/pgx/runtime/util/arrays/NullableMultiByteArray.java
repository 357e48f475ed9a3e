/*
 * Declares an array of fixed-size entries whose int, long or double fields are read and written at
 * an offset within an entry, with nullable variants and a per-entry null test.
 */
package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;

public interface NullableMultiByteArray extends ArrayInterface, SynchronizedMemoryResource {

    Integer getNullableInt(long index, int offset);
    int getInt(long index, int offset);

    Long getNullableLong(long index, int offset);
    long getLong(long index, int offset);

    Double getNullableDouble(long index, int offset);
    double getDouble(long index, int offset);

    void setInt(long index, int offset, Integer value);
    void setLong(long index, int offset, Long value);
    void setDouble(long index, int offset, Double value);

    int getSizeOfEntry();

    boolean isNull(long index);

    @Override
    default long getSizeInBytes() {
        // Entry bytes plus length() / 8 for null bits, rounded down: 10 entries of 16 bytes give
        // 161.
        return length() * getSizeOfEntry() + length() / 8;
    }

}
