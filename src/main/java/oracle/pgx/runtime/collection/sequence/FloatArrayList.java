package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * FloatArrayList implements a {@link FloatSequence} using an array list of primitive floats under the hood.
 */
public class FloatArrayList implements FloatSequence, MutableCollection<Float> {
    private static final int DEFAULT_SIZE = 16;

    /**
     * Every operation delegates to the fastutil list in content. The wrapper only adds the empty
     * checks, which throw NoSuchElementException instead of an index error.
     */
    private final it.unimi.dsi.fastutil.floats.FloatArrayList content;

    public FloatArrayList() {
        this(DEFAULT_SIZE);
    }

    public FloatArrayList(int size) {
        this(new it.unimi.dsi.fastutil.floats.FloatArrayList(DEFAULT_SIZE));
    }

    public FloatArrayList(FloatArrayList other) {
        // Cloning the fastutil list gives the copy its own backing array, so later pushes or pops
        // on either list leave the other unchanged.
        this(other.content.clone());
    }

    private FloatArrayList(it.unimi.dsi.fastutil.floats.FloatArrayList content) {
        this.content = content;
    }

    @Override
    public float front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getFloat(0);
    }

    @Override
    public float back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getFloat(content.size() - 1);
    }

    @Override
    public void pushFront(float element) {
        // Inserting at index 0 shifts every element right, so pushFront and popFront cost O(n),
        // while pushBack and popBack are amortized O(1).
        content.add(0, element);
    }

    @Override
    public void pushBack(float element) {
        // add element at the end of the list (will increase size if necessary)
        content.push(element);
    }

    @Override
    public float popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.removeFloat(0);
    }

    @Override
    public float popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.popFloat();
    }

    @Override
    public boolean remove(float element) {
        // Removes only the first matching occurrence and reports whether one was found.
        return content.rem(element);
    }

    @Override
    public void clear() {
        content.clear();
    }

    @Override
    public long size() {
        return content.size();
    }

    @Override
    public FloatIterator iterator() {
        return content.iterator();
    }

    @Override
    public FloatIterator reverseIterator() {
        // The iterator reads the live list by index from the last position down and holds no copy
        // of the elements.
        return new ReverseIterator();
    }

    @Override
    public int hashCode() {
        return content.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only instances of this class or its subclasses can compare equal, which keeps equals
        // consistent with the delegated hashCode.
        if (!(o instanceof FloatArrayList)) {
            return false;
        }
        FloatArrayList other = (FloatArrayList) o;
        return content.equals(other.content);
    }

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    public FloatArrayList clone() {
        return new FloatArrayList(this);
    }

    /**
     * Iterator that iterates a {@link FloatArrayList} in reverse order.
     */
    private final class ReverseIterator implements FloatIterator {
        private int current;

        /**
         * Initialize with the last element in the list, or -1 if the list is empty.
         */
        private ReverseIterator() {
            current = content.size() - 1;
        }

        @Override
        public boolean hasNext() {
            return current >= 0;
        }

        @Override
        public float nextFloat() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return content.getFloat(current--);
        }
    }
}
