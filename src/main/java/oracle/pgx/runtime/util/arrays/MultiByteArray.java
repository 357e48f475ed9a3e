package oracle.pgx.runtime.util.arrays;

import oracle.pgx.runtime.util.SynchronizedMemoryResource;

/**
 * A multi byte array is an array with fixed sized entries, wher each entry consist of a set of primitive value fields.
 *
 * As of now we do not have an underlying multi byte array of primitives implementation in the
 * Arrays package in commons-lang, thus we define this interface specifically for potential use cases within PGX.
 *
 * We focus on our layered storage layout algorithm use case when defining the method
 * signatures of this interface rather than worrying about generality.
 *
 * Specifically we:
 * - Do not provide dedicated getter/setter variants that have only an index argument and that would thus
 *   simply direcly use the 0 offset implicitly.
 * - As such we also do not offer functionality to set/get the entire entry at once, as there would be no
 *   generic method signature for those anymore but we would only be ones to have offset == 0 consturctor variants
 *   which we don't need.
 * - We provide compare & set functionality only for primitive value types up to 8 bytes, i.e. long and int
 *   but not for single and double where floating point equality comparision may cause unexpected issues.
 */
public interface MultiByteArray extends ArrayInterface, SynchronizedMemoryResource {

    /**
     * The offset selects a field inside the entry at index; getSizeOfEntry gives the entry width.
     */
    int getInt(long index, int offset);
    long getLong(long index, int offset);
    double getDouble(long index, int offset);

    void setInt(long index, int offset, int value);
    void setLong(long index, int offset, long value);
    void setDouble(long index, int offset, double value);

    /**
     * Compare-and-set exists only for int and long fields; double fields can only be set.
     */
    boolean compareAndSetInt(long index, int offset, int expected, int newValue);
    boolean compareAndSetLong(long index, int offset, long expected, long newValue);

    int getSizeOfEntry();

    default long getSizeInBytes() {
        // For example 100 entries of 12 bytes give 1200.
        return length() * getSizeOfEntry();
    }
}
