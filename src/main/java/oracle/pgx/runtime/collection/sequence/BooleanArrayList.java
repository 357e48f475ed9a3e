/*
 * Implements the boolean sequence on top of fastutil's growable boolean array list, with index 0
 * as the front and the last index as the back. Back operations take amortized constant time, while
 * pushFront and popFront shift every element. Equality and hashing defer to the wrapped list, and
 * the reverse iterator walks the indices downward.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

public class BooleanArrayList implements BooleanSequence, MutableCollection<Boolean> {

    private static final int DEFAULT_SIZE = 16;
    private final it.unimi.dsi.fastutil.booleans.BooleanArrayList content;

    public BooleanArrayList() {
        this(DEFAULT_SIZE);
    }

    public BooleanArrayList(int size) {
        this(new it.unimi.dsi.fastutil.booleans.BooleanArrayList(DEFAULT_SIZE));
    }

    public BooleanArrayList(BooleanArrayList other) {
        this(other.content.clone());
    }

    private BooleanArrayList(it.unimi.dsi.fastutil.booleans.BooleanArrayList content) {
        this.content = content;
    }

    @Override
    public boolean front() {
        // Checking first means an empty list always raises NoSuchElementException, the same as the
        // deque implementations.
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getBoolean(0);
    }

    @Override
    public boolean back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.getBoolean(content.size() - 1);
    }

    @Override
    public void pushFront(boolean element) {
        // Inserting at index 0 moves every existing element up one slot, so this costs time linear
        // in the size.
        content.add(0, element);
    }

    @Override
    public void pushBack(boolean element) {
        content.push(element);
    }

    @Override
    public boolean popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.removeBoolean(0);
    }

    @Override
    public boolean popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.popBoolean();
    }

    @Override
    public boolean remove(boolean element) {
        // Removes only the first matching value and reports whether one was found.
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
    public BooleanIterator booleanIterator() {
        return content.iterator();
    }

    @Override
    public BooleanIterator reverseIterator() {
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
        if (!(o instanceof BooleanArrayList)) {
            return false;
        }
        BooleanArrayList other = (BooleanArrayList) o;
        return this.content.equals(other.content);
    }

    @Override
    public BooleanArrayList clone() {
        return new BooleanArrayList(this);
    }

    @Override
    public BooleanIterator iterator() {
        return booleanIterator();
    }

    private final class ReverseIterator implements BooleanIterator {
        /**
         * Starts at the last index as it was at creation, so later size changes are not seen; on
         * an empty list it starts at -1 and hasNext is false at once.
         */
        private int current = content.size() - 1;

        @Override
        public boolean hasNext() {
            return current >= 0;
        }

        @Override
        public boolean nextBoolean() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The post-decrement reads the current index and then moves toward 0.
            return content.getBoolean(current--);
        }
    }
}
