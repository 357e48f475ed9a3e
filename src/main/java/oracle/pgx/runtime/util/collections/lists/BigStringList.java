/*
 * Narrows the BigObjectList methods to String elements, with clone returning a BigStringList.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.util.Iterator;
import java.util.Optional;

import oracle.pgx.runtime.string.StringPool;

public interface BigStringList extends BigObjectList<String> {

    @Override
    void clear();

    @Override
    boolean isEmpty();

    @Override
    long size();

    @Override
    Iterator<String> iterator();

    @Override
    void reserve(long capacity);

    @Override
    void resize(long newSize, boolean initialize);

    @Override
    BigStringList clone();

    @Override
    long getSizeInBytes();

    /**
     * By default no string pool is reported; an implementation that keeps one can override this to
     * expose it.
     */
    default Optional<StringPool> getStringPool() {
        return Optional.empty();
    }
}
