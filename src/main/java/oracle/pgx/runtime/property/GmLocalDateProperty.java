/*
 * LocalDate property that can be read and written either as LocalDate objects or as raw int values
 * through getTime and the int overloads. Bulk copies accept LocalDate or int arrays, and
 * getTimestampArray exposes the values as an IntArray.
 */
package oracle.pgx.runtime.property;

import java.time.LocalDate;

import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;

public interface GmLocalDateProperty extends GmProperty<LocalDate> {
    LocalDate get(long sourceGlobalVertexId);

    int getTime(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, LocalDate val);

    void set(long destinationGlobalVertexId, int val);

    void setAll(long index, GenericArray<LocalDate> array, long srcFrom, long len);

    void setAll(long index, IntArray array, long srcFrom, long len);

    IntArray getTimestampArray();

}
