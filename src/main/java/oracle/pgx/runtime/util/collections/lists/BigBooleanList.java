/*
 * Contract for a long-indexed boolean list with primitive get, set and add, fastutil boolean
 * iteration, capacity control and explicit close.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.booleans.BooleanCollection;
import it.unimi.dsi.fastutil.booleans.BooleanIterable;
import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import java.util.List;

public interface BigBooleanList extends BooleanIterable, BigList {

    void set(long index, boolean element);

    boolean get(long index);

    void add(boolean element);

    void addAll(BooleanCollection collection);

    boolean contains(boolean element);

    @Override
    void clear();

    @Override
    boolean isEmpty();

    @Override
    long size();

    BooleanIterator booleanIterator();

    @Override
    void reserve(long size);

    @Override
    void resize(long newSize, boolean initialize);

    @Override
    BigBooleanList clone();

    @Override
    void close();

    @Override
    long getSizeInBytes();

    /**
     * Compares this list element by element with a standard Java list of boxed Booleans.
     */
    boolean equalsGenericList(List<Boolean> other);

    @Override
    default BooleanIterator iterator() {
        return booleanIterator();
    }
}
