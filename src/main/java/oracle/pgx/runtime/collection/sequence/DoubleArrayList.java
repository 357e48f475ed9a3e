package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * DoubleArrayList implements a {@link DoubleSequence} using an array list of primitive doubles under the hood.
 */
public class DoubleArrayList implements DoubleSequence, MutableCollection<Double> {
    /**
     * Every operation delegates to the fastutil list in content. The wrapper only adds the empty
     * checks, which throw NoSuchElementException instead of an index error.
     */
    private static final int DEFAULT_SIZE = 16;

    private final it.unimi.dsi.fastutil.doubles.DoubleArrayList content;

    public DoubleArrayList() {
        this(DEFAULT_SIZE);
    }

    public DoubleArrayList(int size) {
        this(new it.unimi.dsi.fastutil.doubles.DoubleArrayList(DEFAULT_SIZE));
    }

    public DoubleArrayList(DoubleArrayList other) {
        // Cloning the fastutil list gives the copy its own backing array, so later pushes or pops
        // on either list leave the other unchanged.
        this(other.content.clone());
    }

    private DoubleArrayList(it.unimi.dsi.fastutil.doubles.DoubleArrayList content) {
        this.content = content;
    }

    @Override
    public double front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getDouble(0);
    }

    @Override
    public double back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getDouble(content.size() - 1);
    }

    @Override
    public void pushFront(double element) {
        // Inserting at index 0 shifts every element right, so pushFront and popFront cost O(n),
        // while pushBack and popBack are amortized O(1).
        content.add(0, element);
    }

    @Override
    public void pushBack(double element) {
        // add element at the end of the list (will increase size if necessary)
        content.push(element);
    }

    @Override
    public double popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.removeDouble(0);
    }

    @Override
    public double popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.popDouble();
    }

    @Override
    public boolean remove(double element) {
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
    public DoubleIterator iterator() {
        return content.iterator();
    }

    @Override
    public DoubleIterator reverseIterator() {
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
        if (!(o instanceof DoubleArrayList)) {
            return false;
        }
        DoubleArrayList other = (DoubleArrayList) o;
        return content.equals(other.content);
    }

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    public DoubleArrayList clone() {
        return new DoubleArrayList(this);
    }

    /**
     * Iterator that iterates a {@link DoubleArrayList} in reverse order.
     */
    private final class ReverseIterator implements DoubleIterator {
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
        public double nextDouble() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            return content.getDouble(current--);
        }
    }
}
