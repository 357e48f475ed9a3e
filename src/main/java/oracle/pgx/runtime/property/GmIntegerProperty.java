/*
 * Int property addressed by a long index, with single and bulk access and a primitive fill. It
 * also declares add, min and max reductions, with atomic variants of those and of multiply, for
 * updating one slot from several writers.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.IntArray;

public interface GmIntegerProperty extends GmProperty<Integer> {
    int get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, int val);

    void setAll(long index, IntArray array, long srcFrom, long len);

    @Override
    void fill(Integer val, long from, long to);

    void atomicAdd(long index, int val);

    void atomicMult(long index, int val);

    void atomicMin(long index, int val);

    void atomicMax(long index, int val);

    void add(long index, int val);

    void min(long index, int val);

    void max(long index, int val);
}
