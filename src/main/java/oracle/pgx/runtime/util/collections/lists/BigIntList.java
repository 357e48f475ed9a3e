package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.ints.IntCollection;
import it.unimi.dsi.fastutil.ints.IntIterable;
import it.unimi.dsi.fastutil.ints.IntIterator;

import java.util.List;

/**
 * A special list class for ints.
 */
public interface BigIntList extends IntIterable, BigList {

    /**
     * Sets a value at a given index.
     */
    void set(long index, int element);

    /**
     * Gets a value from a given index.
     */
    int get(long index);

    /**
     * Appends the given element to the end of this list.
     */
    void add(int element);

    /**
     * Appends the contents of the given collection to the end of this list.
     */
    void addAll(IntCollection collection);

    /**
     * Checks if an element is contained within the given list.
     */
    boolean contains(int element);

    /**
     * Clears the contents of this list.
     */
    void clear();

    /**
     * Checks if this list is empty.
     */
    boolean isEmpty();

    /**
     * Returns the size of this list.
     */
    long size();

    /**
     * Return an iterator over the elements contained in this list.
     */
    IntIterator intIterator();

    /**
     * Reserves capacity for this list.
     */
    void reserve(long newCapacity);

    /**
     * Resizes this list.
     */
    void resize(long newSize, boolean initialize);

    /**
     * Creates a clone of this list.
     */
    BigIntList clone();

    /**
     * Closes this list, releasing any resources associated with it.
     */
    void close();

    /**
     * Returns the size of this list in bytes.
     */
    long getSizeInBytes();

    /**
     * Compares this list with an arbitrary list of integers.
     */
    boolean equalsGenericList(List<Integer> arrayList);

    /**
     * For-each loops over Integer go through the primitive iterator returned by intIterator, so
     * there is only one iteration path to implement. Indices and sizes throughout this interface
     * are long, which lets a list hold more elements than an int index could address.
     */
    @Override
    default IntIterator iterator() {
        return intIterator();
    }

}
