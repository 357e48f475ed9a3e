/*
 * Stores strings off-heap, keeping one address per element in a BigLongList. Each string is
 * written with UnsafeUtils.storeString and decoded with readString when it is read. A zero address
 * stands for a null element. set, clear, resize and close free the strings they discard, and the
 * pointer list is changed only after that. Equality, hashing and getSizeInBytes decode the strings
 * and work on their contents, not on their addresses.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.longs.LongIterator;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

abstract class AbstractBigStringList implements BigStringList {

    protected final BigLongList pointers;
    protected final DataStructureFactory dataStructureFactory;

    protected AbstractBigStringList(BigLongList pointers, DataStructureFactory dataStructureFactory) {
        this.pointers = pointers;
        this.dataStructureFactory = dataStructureFactory;
    }

    @Override
    public boolean equals(Object obj) {
        // Any List or BigStringList is accepted and compared through its Iterable view, one
        // element at a time, in order.
        if (!(obj instanceof BigStringList) && !(obj instanceof List)) {
            return false;
        }

        Iterable<String> other = (Iterable<String>) obj;
        Iterator<String> thisIterator = iterator();
        Iterator<String> otherIterator = other.iterator();

        while (thisIterator.hasNext() && otherIterator.hasNext()) {
            String thisValue = thisIterator.next();
            String otherValue = otherIterator.next();

            if (thisValue == null ? otherValue != null : !thisValue.equals(otherValue)) {
                return false;
            }
        }
        // Both iterators must be used up together, so a shorter list that is a prefix is unequal:
        // [a, b] against [a] gives false.
        return thisIterator.hasNext() == otherIterator.hasNext();
    }

    @Override
    public int hashCode() {
        // Hashes the strings, not their addresses, so lists equal by content hash alike.
        int hash = 1;
        for (String value : this) {
            hash = 31 * hash + (value == null ? 0 : value.hashCode());
        }
        return hash;
    }

    @Override
    public void set(long index, String element) {
        long pointer = pointers.get(index);
        // A zero address holds no stored string, so there is nothing to free.
        if (pointer != 0) {
            UnsafeUtils.freeString(pointer);
        }
        // The old string is freed first, then the new one is stored and its address replaces the
        // old entry.
        pointer = UnsafeUtils.storeString(element);
        pointers.set(index, pointer);
    }

    @Override
    public String get(long index) {
        long pointer = pointers.get(index);
        return UnsafeUtils.readString(pointer);
    }

    @Override
    public void add(String element) {
        long pointer = UnsafeUtils.storeString(element);
        pointers.add(pointer);
    }

    @Override
    public void addAll(Collection<String> collection) {
        for (String element : collection) {
            add(element);
        }
    }

    @Override
    public boolean contains(String element) {
        for (long i = 0; i < size(); i++) {
            long pointer = pointers.get(i);

            // A null element matches only a zero address, and no string is decoded for it.
            if (element == null) {
                if (pointer == 0) {
                    return true;
                }
            } else {
                String value = UnsafeUtils.readString(pointer);
                if (element.equals(value)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Frees the string at every index but leaves the pointer list as it is, so callers must clear
     * or close that list afterwards.
     */
    private void freeContent() {
        for (long i = 0; i < size(); i++) {
            long pointer = pointers.get(i);
            UnsafeUtils.freeString(pointer);
        }
    }

    @Override
    public void clear() {
        // The strings are freed while their addresses can still be read, and only then are the
        // pointers dropped.
        freeContent();
        pointers.clear();
    }

    @Override
    public boolean isEmpty() {
        return pointers.isEmpty();
    }

    @Override
    public long size() {
        return pointers.size();
    }

    @Override
    public Iterator<String> iterator() {
        return new BigStringListIterator(this);
    }

    @Override
    public void reserve(long size) {
        pointers.reserve(size);
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        // new slots are always zeroed, so they read as null pointers
        for (long i = newSize; i < size(); i++) {
            long pointer = pointers.get(i);
            if (pointer != 0) {
                UnsafeUtils.freeString(pointer);
            }
        }
        // The loop first frees the strings past newSize, so shrinking from 5 to 3 frees indices 3
        // and 4. The caller's initialize flag is not used, and true is always passed.
        pointers.resize(newSize, true);
    }

    @Override
    public void swap(long a, long b) {
        // Only the two addresses are exchanged, so no string data is copied.
        pointers.swap(a, b);
    }

    @Override
    public void close() {
        freeContent();
        pointers.close();
    }

    @Override
    public long getSizeInBytes() {
        // Adds the pointer storage to the size that sizeOfString reports for each decoded string,
        // so every element is decoded once.
        long size = pointers.getSizeInBytes();
        for (String s : this) {
            size += UnsafeUtils.sizeOfString(s);
        }
        return size;
    }

    @Override
    public abstract AbstractBigStringList clone();

    /**
     * Decodes each address lazily on next, so strings are read only as the iteration reaches them.
     */
    private static final class BigStringListIterator implements Iterator<String> {
        private final LongIterator iterator;

        private BigStringListIterator(AbstractBigStringList list) {
            this.iterator = list.pointers.longIterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public String next() {
            return UnsafeUtils.readString(iterator.nextLong());
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
