/*
 * Adapts java.util.ArrayList to the GenericSequence contract, with index 0 as the front and the
 * last index as the back. Reads and pops at either end throw NoSuchElementException when the list
 * is empty. Work at the back is amortized constant, while pushing or popping at the front shifts
 * every other element. Forward iteration, equality and hashing come from the wrapped list, whereas
 * reverse iteration uses a small index-based inner iterator over the same list.
 */
package oracle.pgx.runtime.collection.sequence;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * GenericArrayList wraps a {@link java.util.ArrayList} and implements a {@link GenericSequence}.
 */
public class GenericArrayList<T> implements GenericSequence<T>, MutableCollection<T> {
    private final ArrayList<T> content;

    public GenericArrayList() {
        this(new ArrayList<>());
    }

    public GenericArrayList(int size) {
        this(new ArrayList<>(size));
    }

    private GenericArrayList(GenericArrayList<T> other) {
        // ArrayList.clone returns Object, hence the unchecked cast. The copy gets its own backing
        // array but shares the element objects.
        this((ArrayList<T>) other.content.clone());
    }

    private GenericArrayList(ArrayList<T> list) {
        this.content = list;
    }

    @Override
    public T front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.get(0);
    }

    @Override
    public T back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return content.get(content.size() - 1);
    }

    @Override
    public void pushFront(T element) {
        // Inserting at index 0 shifts all existing elements one slot right, so this costs time
        // linear in the size.
        content.add(0, element);
    }

    @Override
    public void pushBack(T element) {
        // add element at the end of the list (will increase size if necessary)
        content.add(element);
    }

    @Override
    public T popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // Removing index 0 likewise shifts every remaining element left.
        return content.remove(0);
    }

    @Override
    public T popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // Removing the last index needs no shifting. The guard above ensures size is at least 1,
        // so the index is never -1.
        return content.remove(content.size() - 1);
    }

    @Override
    public boolean remove(Object element) {
        // The parameter's static type is Object, so ArrayList.remove(Object) is chosen rather than
        // remove(int). It removes only the first element that is equal by equals and reports
        // whether one was found.
        return content.remove(element);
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
    public Iterator<T> iterator() {
        return content.iterator();
    }

    @Override
    public Iterator<T> reverseIterator() {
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
        if (!(o instanceof GenericArrayList)) {
            return false;
        }
        GenericArrayList<?> other = (GenericArrayList<?>) o;
        // ArrayList equality compares element by element in order, so equal contents give equal
        // lists regardless of capacity.
        return content.equals(other.content);
    }

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    public GenericArrayList<T> clone() {
        return new GenericArrayList<>(this);
    }

    /**
     * Iterator that iterates a {@link GenericArrayList} in reverse order.
     */
    private final class ReverseIterator implements Iterator<T> {
        private int current;

        ReverseIterator() {
            // Starts at the last index. For an empty list this is -1, so hasNext is false at once.
            this.current = content.size() - 1;
        }

        @Override
        public boolean hasNext() {
            return current >= 0;
        }

        @Override
        public T next() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The post-decrement returns the element at current, then steps toward index 0. For a
            // list of size 3, the calls yield indexes 2, 1 and 0, after which current is -1. The
            // list is read live on each call, not copied.
            return content.get(current--);
        }
    }
}
