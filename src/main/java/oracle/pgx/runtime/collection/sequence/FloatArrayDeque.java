package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.floats.FloatIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * A double-ended queue of primitive float values. Internally, a circular array of primitive floats is used, which
 * allows pushing elements at both ends at constant amortized time cost.
 *
 * All internal array sizes are powers of two, so the internal array is doubled when it runs full.
 */
public class FloatArrayDeque implements FloatSequence, MutableCollection<Float> {
    /**
     * Minimal size of the internal array.
     * Note that this must be a power of two.
     */
    private static final int MINIMAL_SIZE = 1 << 3;

    /**
     * Default size of double-ended queue.
     * Note that this must be a power of two.
     */
    private static final int DEFAULT_SIZE = 1 << 5;

    /**
     * Holds the content of the collection as a ring buffer.
     * The valid elements are stored from {@link #head} (inclusive) to {@link #tail} (exclusive), wrapping around the
     * end of the array. Other fields may still hold already popped elements that will be overwritten eventually.
     */
    private float[] elements;

    /**
     * Index of the first element in the collection.
     * The element at this index must always be a valid element, except for when both pointers point to the same field,
     * as this is interpreted as the collection being empty.
     */
    private int head;

    /**
     * Index of the first field after the last element in the collection.
     * The field at this index never holds a valid element.
     */
    private int tail;

    /**
     * Creates an empty collection with default capacity.
     */
    public FloatArrayDeque() {
        this(DEFAULT_SIZE);
    }

    /**
     * Creates an empty collection with at least the specified capacity (rounded up to a power of two).
     *
     * @param size the capacity of the new collection ({@link #size()} will be 0)
     */
    public FloatArrayDeque(int size) {
        // The capacity is rounded up: size 20 gives 32, and any size up to 8 gives 8. A
        // power-of-two length lets all index arithmetic use a bit mask.
        this.elements = new float[nextPowerOfTwo(size)];
        this.head = 0;
        this.tail = 0;
    }

    /**
     * Copy constructor (create deep clone of collection). Copying is done in O(n).
     *
     * @param other the {@code FloatArrayDeque} to be cloned
     */
    public FloatArrayDeque(FloatArrayDeque other) {
        // Copies the array at the same length so that head and tail stay valid indices in the
        // copy.
        this.elements = Arrays.copyOf(other.elements, other.elements.length);
        this.head = other.head;
        this.tail = other.tail;
    }

    @Override
    public float front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements[head];
    }

    @Override
    public float back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // tail is exclusive, so the last element sits one slot before it, wrapping to the end of
        // the array when tail is 0.
        return elements[previousIndex(tail)];
    }

    @Override
    public void pushFront(float element) {
        // The element is written first and only then compared against tail. A full array (head ==
        // tail) looks the same as an empty one, so it must be grown before this method returns.
        head = previousIndex(head);
        elements[head] = element;
        if (head == tail) {
            doubleCapacity();
        }
    }

    @Override
    public void pushBack(float element) {
        elements[tail] = element;
        tail = nextIndex(tail);
        // the array is full once tail catches up with head
        if (tail == head) {
            doubleCapacity();
        }
    }

    @Override
    public float popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        float result = elements[head];
        head = nextIndex(head);
        return result;
    }

    @Override
    public float popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        // Moving tail first makes it point at the last element. The popped value stays in the
        // array until it is overwritten.
        tail = previousIndex(tail);
        return elements[tail];
    }

    @Override
    public boolean remove(float element) {
        // find container of the element
        int i = head;
        // Elements are compared with !=, so NaN is never found and 0.0 matches -0.0. The search
        // stops at the first match from the front.
        while (i != tail && element != elements[i]) {
            i = nextIndex(i);
        }
        if (i == tail) {
            return false;
        }
        // remove the element and no longer point to it
        delete(i);
        return true;
    }

    @Override
    public long size() {
        // Masking handles wrap-around. For example, with length 8, head 6 and tail 2, the size is
        // (2 - 6) & 7 = 4. This relies on the length being a power of two and on head == tail
        // always meaning empty.
        return (tail - head) & (elements.length - 1);
    }

    @Override
    public void clear() {
        // Only the pointers are reset. The capacity is kept, and old values stay in the array
        // where they can no longer be reached.
        head = 0;
        tail = 0;
    }

    @Override
    public int hashCode() {
        return 42;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof FloatArrayDeque)) {
            return false;
        }
        FloatArrayDeque other = (FloatArrayDeque) o;
        // Equal sizes guarantee that the second iterator has an element for every call made in the
        // loop below.
        if (size() != other.size()) {
            return false;
        }
        FloatIterator iterator1 = iterator();
        FloatIterator iterator2 = other.iterator();
        while (iterator1.hasNext()) {
            if (iterator1.nextFloat() != iterator2.nextFloat()) {
                return false;
            }
        }
        assert !iterator1.hasNext() == !iterator2.hasNext();
        return true;
    }

    /**
     * Returns a deep copy of this data structure.
     *
     * @return a deep copy of this data structure
     */
    @Override
    public FloatArrayDeque clone() {
        return new FloatArrayDeque(this);
    }

    @Override
    public FloatIterator iterator() {
        return new ForwardIterator();
    }

    @Override
    public FloatIterator reverseIterator() {
        return new ReverseIterator();
    }

    /**
     * Removes the element at the given index from the circular array, shifting the shorter side of the deque.
     *
     * @param i the index to delete
     */
    private void delete(int i) {
        // Shifting the shorter side moves at most half the elements. For example, with length 8,
        // head 2, tail 7 and i 3: front is 1 and back is 4, so one element moves forward and head
        // becomes 3.
        int mask = elements.length - 1;

        // shift from head until the deleted element
        int front = (i - head) & mask;
        // shift from tail until the deleted element
        int back = (tail - i) & mask;

        // if it is closest to the head, shift head, otherwise shift tail
        if (front < back) {
            // shift elements until here
            if (head <= i) {
                // no wrap, shift forward
                System.arraycopy(elements, head, elements, head + 1, front);
            } else {
                // wrap around front to head
                System.arraycopy(elements, 0, elements, 1, i);
                // The value in the last slot crosses the wrap to index 0 before the upper part
                // shifts up into the freed last slot.
                elements[0] = elements[mask];
                System.arraycopy(elements, head, elements, head + 1, mask - head);
            }
            head = nextIndex(head);
        } else {
            if (i < tail) {
                // no wrap, shift backward
                System.arraycopy(elements, i + 1, elements, i, back);
                tail--;
            } else {
                // wrap around from the end of the array to tail
                System.arraycopy(elements, i + 1, elements, i, mask - i);
                // The value at index 0 crosses the wrap into the last slot before the lower part
                // shifts down by one.
                elements[mask] = elements[0];
                System.arraycopy(elements, 1, elements, 0, tail);
                tail = previousIndex(tail);
            }
        }
    }

    /**
     * Replaces the underlying array by one with double the capacity, moving the elements to its start.
     */
    private void doubleCapacity() {
        // This is called only right after a push has filled the array, when head has met tail.
        assert head == tail : "head: " + head + " tail: " + tail;
        // For example, with length 8 and head = tail = 3: r is 5, indices 3..7 move to 0..4, and
        // indices 0..2 move to 5..7. The result is head 0 and tail 8 in a 16-slot array.
        // multiplyExact throws ArithmeticException if the doubled length overflows an int.
        int r = elements.length - head;
        int newCapacity = Math.multiplyExact(elements.length, 2);
        float[] newArray = new float[newCapacity];
        System.arraycopy(elements, head, newArray, 0, r);
        System.arraycopy(elements, 0, newArray, r, head);
        head = 0;
        tail = elements.length;
        elements = newArray;
    }

    /**
     * Computes the next index after the provided pointer, assuming a circular structure.
     *
     * @param pointer an index
     * @return the following index in this circular collection after pointer
     */
    private int nextIndex(int pointer) {
        // Masking equals modulo the length because the length is a power of two. With length 8,
        // the next index after 7 is 0.
        return (pointer + 1) & (elements.length - 1);
    }

    /**
     * Computes the previous index before the provided pointer, assuming a circular structure.
     *
     * @param pointer an index
     * @return the previous index in this circle collection before pointer
     */
    private int previousIndex(int pointer) {
        // With length 8, the index before 0 is (-1) & 7 = 7, so decrementing wraps to the end of
        // the array.
        return (pointer - 1) & (elements.length - 1);
    }

    /**
     * Returns the smallest power of two that is at least {@code n} and at least {@link #MINIMAL_SIZE}.
     * Can be used to round up array sizes to this necessary internal representation.
     *
     * @param n the value to compute the next power of two for
     * @return the smallest power of two not smaller than {@code n} and {@link #MINIMAL_SIZE}
     */
    private static int nextPowerOfTwo(int n) {
        // Starting at MINIMAL_SIZE means a zero or negative request still gives 8 slots.
        int power = MINIMAL_SIZE;
        // go through powers of two until power is at least n
        while (power < n) {
            power <<= 1;
        }
        return power;
    }

    /**
     * Iterator that iterates a {@link FloatArrayDeque} in reverse order.
     */
    private final class ReverseIterator implements FloatIterator {

        /**
         * pointer for the end iteration condition: as it is a circular array, the iteration reaches its end when it
         * goes back to {@link FloatArrayDeque#head}
         */
        private final int end = head;

        /**
         * Stores the index after the element to return in the next call to {@link #nextFloat()}.
         */
        private int pointer;

        /**
         * Initialize the iterator start pointer with {@link FloatArrayDeque#tail}
         */
        private ReverseIterator() {
            // The iterator captures head and tail when it is created. Pushes or pops made
            // afterwards are not seen, and no concurrent-modification check is done.
            this.pointer = FloatArrayDeque.this.tail;
        }

        /**
         * Returns if the iterator has a next value.
         *
         * @return true if the iterator has a next element
         */
        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        @Override
        public float nextFloat() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // pointer holds the index after the next element, so it is decremented before the
            // read.
            pointer = previousIndex(pointer);
            return elements[pointer];
        }
    }

    /**
     * Iterator that iterates a {@link FloatArrayDeque} in forward order.
     */
    private final class ForwardIterator implements FloatIterator {

        /**
         * pointer for the end iteration condition: as it is a circular array, the iteration reaches its end when it
         * arrives at {@link FloatArrayDeque#tail}
         */
        private final int end = tail;

        /**
         * Stores the index of the correct element to return in the next call to {@link #nextFloat()}.
         */
        private int pointer;

        /**
         * Initialize the iterator start pointer with {@link FloatArrayDeque#head}
         */
        private ForwardIterator() {
            // The iterator captures head and tail when it is created. Later changes to the deque
            // are not seen, and no concurrent-modification check is done.
            this.pointer = FloatArrayDeque.this.head;
        }

        /**
         * Returns if the iterator has a next value.
         *
         * @return true if the iterator has a next element
         */
        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        /**
         * Returns the element at {@link #pointer}, and increases the pointer.
         *
         * @return an element of the list
         */
        @Override
        public float nextFloat() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            float result = elements[pointer];
            pointer = nextIndex(pointer);
            return result;
        }
    }
}
