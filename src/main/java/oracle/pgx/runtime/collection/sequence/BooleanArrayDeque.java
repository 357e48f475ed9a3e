package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.booleans.BooleanIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

/**
 * A {@link BooleanArrayDeque} is a double-ended queue that keeps contents in contiguous region of memory.
 * The deque is grown in powers of two to allow for fast modular arithmetic with powers of two.
 * The modular arithmetics used for indexing should be more performant than arithmetics with a regular fixed divisor.
 * In addition linear time is needed for growing the queue
 */
public class BooleanArrayDeque implements BooleanSequence, MutableCollection<Boolean> {

    /**
     * Capacity is always a power of two of at least 8, so a mask of length - 1 can wrap indices.
     * For example, with length 8, previousIndex(0) gives -1 & 7 = 7.
     */
    private static final int MINIMAL_SIZE = 8;
    private static final int DEFAULT_SIZE = 4 * MINIMAL_SIZE;

    /**
     * head/tail is a ring buffer pointing into elements
     * tail is one after the last value (i.e. the next element to be appended) and head is the index
     * of the first element of the deque
     */
    private boolean[] elements;
    private int head;
    private int tail;

    public BooleanArrayDeque() {
        this(DEFAULT_SIZE);
    }

    public BooleanArrayDeque(int size) {
        elements = new boolean[nextPowerOfTwo(size)];
        head = 0;
        tail = 0;
    }

    public BooleanArrayDeque(BooleanArrayDeque other) {
        elements = Arrays.copyOf(other.elements, other.elements.length);
        head = other.head;
        tail = other.tail;
    }

    @Override
    public boolean front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements[head];
    }

    @Override
    public boolean back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements[previousIndex(tail)];
    }

    /**
     * The array is never left full: once head meets tail after a write, the capacity doubles at
     * once, so head == tail always means empty.
     */
    @Override
    public void pushFront(boolean element) {
        head = previousIndex(head);
        elements[head] = element;
        if (head == tail) {
            doubleCapacity();
        }
    }

    /**
     * The element is written before the check so the slot is filled when doubling copies the
     * array.
     */
    @Override
    public void pushBack(boolean element) {
        elements[tail] = element;
        tail = nextIndex(tail);
        if (tail == head) {
            doubleCapacity();
        }
    }

    @Override
    public boolean popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        boolean result = elements[head];
        head = nextIndex(head);
        return result;
    }

    @Override
    public boolean popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        tail = previousIndex(tail);
        return elements[tail];
    }

    @Override
    public boolean remove(boolean element) {
        int i = head;
        while (i != tail && element != elements[i]) {
            i = nextIndex(i);
        }
        if (i == tail) {
            return false;
        }
        delete(i);
        return true;
    }

    /**
     * The mask makes the difference wrap. For example, with length 8, head 6 and tail 2, the size
     * is (2 - 6) & 7 = 4.
     */
    @Override
    public long size() {
        return (tail - head) & (elements.length - 1);
    }

    /**
     * Only the indices are reset; old values stay in the array and are overwritten by later
     * pushes.
     */
    @Override
    public void clear() {
        head = 0;
        tail = 0;
    }

    /**
     * This constant is consistent with equals, but every deque hashes to the same bucket.
     */
    @Override
    public int hashCode() {
        return 42;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BooleanArrayDeque)) {
            return false;
        }
        BooleanArrayDeque other = (BooleanArrayDeque) o;
        // Equal sizes let the loop step through both iterators without checking the second one.
        if (this.size() != other.size()) {
            return false;
        }
        BooleanIterator iterator1 = this.booleanIterator();
        BooleanIterator iterator2 = other.booleanIterator();
        while (iterator1.hasNext()) {
            if (iterator1.nextBoolean() != iterator2.nextBoolean()) {
                return false;
            }
        }
        assert iterator1.hasNext() == iterator2.hasNext();
        return true;
    }

    @Override
    public BooleanArrayDeque clone() {
        return new BooleanArrayDeque(this);
    }

    @Override
    public BooleanIterator booleanIterator() {
        return new ForwardIterator();
    }

    @Override
    public BooleanIterator reverseIterator() {
        return new ReverseIterator();
    }

    /**
     * Remove the element at array[i]. It shifts elements to the left
     * or the right, depending on which side would require fewer operations.
     */
    private void delete(int i) {
        // front and back count the elements on each side of i, so the shorter side is shifted.
        final int mask = elements.length - 1;
        final int front = (i - head) & mask;
        final int back = (tail - i) & mask;

        // Invariant: head <= i < tail mod circularity
        if (front < back) {
            if (head <= i) {
                System.arraycopy(elements, head, elements, head + 1, front);
            } else {
                System.arraycopy(elements, 0, elements, 1, i);
                elements[0] = elements[mask];
                System.arraycopy(elements, head, elements, head + 1, mask - head);
            }
            head = (head + 1) & mask;
        } else {
            if (i < tail) {
                System.arraycopy(elements, i + 1, elements, i, back);
                tail--;
            } else {
                System.arraycopy(elements, i + 1, elements, i, (mask - i));
                elements[mask] = elements[0];
                System.arraycopy(elements, 1, elements, 0, tail);
                tail = (tail - 1) & mask;
            }
        }
    }

    /**
     * Double the capacity of this deque.  Call only when full, i.e.,
     * when head and tail have wrapped around to become equal.
     */
    private void doubleCapacity() {
        // Unrolls the ring so that head lands at 0. For example, with n = 8 and p = 3, slots 3..7
        // go to 0..4 and slots 0..2 go to 5..7, then tail becomes 8.
        assert head == tail : "head: " + head + " tail: " + tail;
        int p = head;
        int n = elements.length;
        int r = n - p; // number of elements to the right of p
        // multiplyExact throws ArithmeticException instead of wrapping to a negative capacity.
        int newCapacity = Math.multiplyExact(n, 2);
        boolean[] newArray = new boolean[newCapacity];
        System.arraycopy(elements, p, newArray, 0, r);
        System.arraycopy(elements, 0, newArray, r, p);
        head = 0;
        tail = this.elements.length;
        this.elements = newArray;
    }

    private int nextIndex(int pointer) {
        return (pointer + 1) & (elements.length - 1);
    }

    private int previousIndex(int pointer) {
        return (pointer - 1) & (elements.length - 1);
    }

    /**
     * Sizes of 8 or less, including zero and negative values, give 8. For example, 20 gives 32.
     */
    private static int nextPowerOfTwo(int n) {
        int power = MINIMAL_SIZE;
        while (power < n) {
            power = power << 1;
        }
        return power;
    }

    @Override
    public BooleanIterator iterator() {
        return booleanIterator();
    }

    /**
     * The bounds are captured at creation, so later changes to the deque are not seen and can
     * yield stale values.
     */
    private final class ReverseIterator implements BooleanIterator {
        private final int end = head;
        private int pointer = tail;

        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        @Override
        public boolean nextBoolean() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            pointer = previousIndex(pointer);
            return elements[pointer];
        }
    }

    private final class ForwardIterator implements BooleanIterator {
        private final int end = tail;
        private int pointer = head;

        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        @Override
        public boolean nextBoolean() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            boolean result = elements[pointer];
            pointer = nextIndex(pointer);
            return result;
        }
    }
}
