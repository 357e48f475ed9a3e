/*
 * Contract for a long-indexed list of primitive bytes, with fastutil byte iteration, capacity
 * reservation, resizing, cloning and explicit release of its storage through close.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.bytes.ByteCollection;
import it.unimi.dsi.fastutil.bytes.ByteIterable;
import it.unimi.dsi.fastutil.bytes.ByteIterator;

import java.util.List;

public interface BigByteList extends ByteIterable, BigList {

    void set(long index, byte element);

    byte get(long index);

    void add(byte element);

    void addAll(ByteCollection collection);

    boolean contains(byte element);

    @Override
    void clear();

    @Override
    boolean isEmpty();

    @Override
    long size();

    @Override
    ByteIterator iterator();

    /**
     * The capacity is a count of elements, not of bytes.
     */
    @Override
    void reserve(long capacity);

    @Override
    void resize(long newSize, boolean initialize);

    @Override
    BigByteList clone();

    @Override
    void close();

    @Override
    long getSizeInBytes();

    /**
     * Compares this list element by element with a standard Java list of boxed Bytes.
     */
    boolean equalsGenericList(List<Byte> other);
}
