/*
 * String property addressed by a long index, with single access and bulk copies from a
 * GenericArray or a plain Object array.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.GenericArray;

public interface GmStringProperty extends GmProperty<String> {
    String get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, String val);

    void setAll(long index, GenericArray<String> array, long srcFrom, long len);

    /**
     * This overload takes int offsets, so it covers only array ranges that fit in int indexing.
     */
    void setAll(long index, Object[] array, int srcFrom, int len);

    @Override
    GmStringProperty clone();
}
