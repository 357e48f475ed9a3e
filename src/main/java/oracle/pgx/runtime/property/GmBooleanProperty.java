/*
 * Contract for a boolean property addressed by a long index: single reads and writes, bulk copy
 * from a BooleanArray range, and AND/OR updates in plain and atomic-named forms.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.BooleanArray;

public interface GmBooleanProperty extends GmProperty<Boolean> {
    boolean get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, boolean val);

    void setAll(long index, BooleanArray array, long srcFrom, long len);

    void atomicAnd(long index, boolean val);

    void atomicOr(long index, boolean val);

    void and(long index, boolean val);

    void or(long index, boolean val);



}
