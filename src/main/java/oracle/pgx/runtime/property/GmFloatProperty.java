package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.FloatArray;

/**
 * Float property; atomic operations are for concurrent updates, add, min and max are not atomic.
 */
public interface GmFloatProperty extends GmProperty<Float> {
    float get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, float val);

    void setAll(long index, FloatArray array, long srcFrom, long len);

    @Override
    void fill(Float val, long from, long to);

    void atomicAdd(long index, float val);

    void atomicMult(long index, float val);

    void atomicMin(long index, float val);

    void atomicMax(long index, float val);

    void add(long index, float val);

    void min(long index, float val);

    void max(long index, float val);
}
