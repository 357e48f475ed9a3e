/*
 * Declares a growable list of primitive doubles whose positions are long, so it can hold more
 * elements than an int index reaches. It supports positional get and set, append, bulk append,
 * membership tests, capacity control, cloning, closing and byte-size reporting. The default
 * iterator hands out the doubleIterator result.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.doubles.DoubleCollection;
import it.unimi.dsi.fastutil.doubles.DoubleIterable;
import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.List;

public interface BigDoubleList extends DoubleIterable, BigList {

    void set(long index, double element);

    double get(long index);

    void add(double element);

    void addAll(DoubleCollection collection);

    boolean contains(double element);

    @Override
    void clear();

    @Override
    boolean isEmpty();

    @Override
    long size();

    @Override
    void reserve(long newCapacity);

    @Override
    void resize(long newSize, boolean initialize);

    @Override
    BigDoubleList clone();

    @Override
    void close();

    @Override
    long getSizeInBytes();

    boolean equalsGenericList(List<Double> list);

    @Override
    default DoubleIterator iterator() {
        return doubleIterator();
    }
}
