/*
 * Double property addressed by a long index, with single and bulk access and a primitive fill. It
 * also declares add, min and max reductions, with atomic variants of those and of multiply, for
 * updating one slot from several writers.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.runtime.util.arrays.DoubleArray;

public interface GmDoubleProperty extends GmProperty<Double> {
    double get(long sourceGlobalVertexId);

    void set(long destinationGlobalVertexId, double val);

    void setAll(long index, DoubleArray array, long srcFrom, long len);

    @Override
    void fill(Double val, long from, long to);

    void atomicAdd(long index, double val);

    void atomicMult(long index, double val);

    void atomicMin(long index, double val);

    void atomicMax(long index, double val);

    void add(long index, double val);

    void min(long index, double val);

    void max(long index, double val);
}
