/*
 * Long property addressed by a long index, with single and bulk access and a primitive fill. It
 * also declares add, min and max reductions, with atomic variants of those and of multiply, for
 * updating one slot from several writers.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.LongArray;

public interface GmLongProperty extends GmProperty<Long> {
    long get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, long val);

    void setAll(long index, LongArray array, long srcFrom, long len);

    @Override
    void fill(Long val, long from, long to);

    void atomicAdd(long index, long val);

    void atomicMult(long index, long val);

    void atomicMin(long index, long val);

    void atomicMax(long index, long val);

    void add(long index, long val);

    void min(long index, long val);

    void max(long index, long val);
}
