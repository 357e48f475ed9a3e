/*
 * Presents a byte list as a list of booleans, storing each value as one byte: 1 for true and 0 for
 * false. Reads treat any nonzero byte as true. Most operations convert their argument and pass it
 * straight to the wrapped content list. Equality compares element by element, either with another
 * BigBooleanList or with a java.util.List, and iteration wraps the content's byte iterator.
 */
package oracle.pgx.runtime.util.collections.lists;

import it.unimi.dsi.fastutil.booleans.BooleanCollection;
import it.unimi.dsi.fastutil.booleans.BooleanIterator;
import it.unimi.dsi.fastutil.bytes.ByteIterator;

import java.util.Iterator;
import java.util.List;

abstract class AbstractBigBooleanList<T extends BigByteList> implements BigBooleanList {

    protected final T content;

    protected AbstractBigBooleanList(T content) {
        this.content = content;
    }

    protected static byte convert(boolean value) {
        return (byte) (value ? 1 : 0);
    }

    /**
     * Any nonzero byte reads as true, so a byte such as 5 placed directly in content still reads
     * as true.
     */
    protected static boolean convert(byte value) {
        return value != 0;
    }

    @Override
    public boolean equals(Object obj) {
        // BigBooleanList is checked first, so two big lists are compared with long indexes rather
        // than through the List path.
        if (obj instanceof BigBooleanList) {
            return equalsBigIntList((BigBooleanList) obj);
        } else if (obj instanceof List) {
            return equalsGenericList((List) obj);
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        // The hash is whatever the wrapped byte list computes over its stored bytes.
        return content.hashCode();
    }

    private boolean equalsBigIntList(BigBooleanList other) {
        if (size() != other.size()) {
            return false;
        }

        for (long i = 0; i < other.size(); i++) {
            if (get(i) != other.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equalsGenericList(List<Boolean> other) {
        if (size() != other.size()) {
            return false;
        }

        // The sizes are already known to be equal here, so the int bound from other covers every
        // element of this list too.
        for (int i = 0; i < other.size(); i++) {
            // other.get(i) returns a Boolean that is unboxed for the comparison, so a null element
            // in other throws NullPointerException.
            if (get(i) != other.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void set(long index, boolean element) {
        content.set(index, convert(element));
    }

    @Override
    public boolean get(long index) {
        return convert(content.get(index));
    }

    @Override
    public void add(boolean element) {
        content.add(convert(element));
    }

    @Override
    public void addAll(BooleanCollection collection) {
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            // The raw iterator yields boxed Boolean objects, and the cast unboxes each one before
            // it is converted to a byte.
            boolean element = (boolean) iterator.next();
            content.add(convert(element));
        }
    }

    @Override
    public boolean contains(boolean element) {
        return content.contains(convert(element));
    }

    @Override
    public void clear() {
        content.clear();
    }

    @Override
    public boolean isEmpty() {
        return content.isEmpty();
    }

    @Override
    public long size() {
        return content.size();
    }

    @Override
    public BooleanIterator booleanIterator() {
        return new BigBooleanListIterator(this);
    }

    @Override
    public void reserve(long size) {
        content.reserve(size);
    }

    @Override
    public void resize(long newSize, boolean initialize) {
        content.resize(newSize, initialize);
    }

    @Override
    public void swap(long a, long b) {
        // The element at b is moved as a raw byte, while tmp is written back normalized, so a
        // stored 5 at a becomes 1 at b.
        boolean tmp = convert(content.get(a));
        content.set(a, content.get(b));
        content.set(b, convert(tmp));
    }

    @Override
    public void close() {
        content.close();
    }

    @Override
    public long getSizeInBytes() {
        return content.getSizeInBytes();
    }

    @Override
    public abstract AbstractBigBooleanList<T> clone();

    @Override
    public BooleanIterator iterator() {
        return booleanIterator();
    }

    /**
     * Reads bytes straight from the content's iterator and converts each one, so no index lookups
     * are made; remove is not supported.
     */
    private static final class BigBooleanListIterator implements BooleanIterator {

        private final ByteIterator iterator;

        private BigBooleanListIterator(AbstractBigBooleanList<?> list) {
            this.iterator = list.content.iterator();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }

        @Override
        public Boolean next() {
            return nextBoolean();
        }

        @Override
        public boolean nextBoolean() {
            return convert(iterator.nextByte());
        }

        /**
         * Passes the skip to the byte iterator, which returns how many elements it actually
         * skipped.
         */
        public int skip(int n) {
            return iterator.skip(n);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException();
        }
    }
}
