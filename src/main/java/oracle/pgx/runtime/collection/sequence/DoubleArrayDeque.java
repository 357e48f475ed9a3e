/*
 * Stores doubles in a power-of-two ring buffer that grows by doubling, which gives constant-time
 * pushes and pops at both ends. head marks the first element and tail the slot after the last.
 * Both indices wrap by masking with length minus one instead of using a modulo. A push that makes
 * head meet tail grows the array at once, so between calls head equal to tail means empty. remove
 * scans for the first match and closes the gap from whichever side holds fewer elements.
 */
package oracle.pgx.runtime.collection.sequence;

import it.unimi.dsi.fastutil.doubles.DoubleIterator;

import java.util.Arrays;
import java.util.NoSuchElementException;

import oracle.pgx.runtime.collection.MutableCollection;

public class DoubleArrayDeque implements DoubleSequence, MutableCollection<Double> {

    /**
     * nextPowerOfTwo starts here, so a requested size of 0 or 5 still yields an array of 8.
     */
    private static final int MINIMAL_SIZE = 8;
    private static final int DEFAULT_SIZE = 4 * MINIMAL_SIZE;

    /**
     * head/tail is a ring buffer pointing into elements
     * tail is one after the last value (i.e. the next element to be appended) and head is the index
     * of the first element of the deque
     */
    private double[] elements;
    private int head;
    private int tail;

    public DoubleArrayDeque() {
        this(DEFAULT_SIZE);
    }

    public DoubleArrayDeque(int size) {
        // Rounds the size up, so 20 gives 32, and length - 1 then has all low bits set for
        // masking.
        elements = new double[nextPowerOfTwo(size)];
        head = 0;
        tail = 0;
    }

    public DoubleArrayDeque(DoubleArrayDeque other) {
        elements = Arrays.copyOf(other.elements, other.elements.length);
        head = other.head;
        tail = other.tail;
    }

    @Override
    public double front() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements[head];
    }

    @Override
    public double back() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        return elements[previousIndex(tail)];
    }

    @Override
    public void pushFront(double element) {
        // The slot before head is written; if that slot was tail the array is now full, and it is
        // doubled before returning.
        head = previousIndex(head);
        elements[head] = element;
        if (head == tail) {
            doubleCapacity();
        }
    }

    @Override
    public void pushBack(double element) {
        // tail always points at a free slot, so the write comes before the index advances.
        elements[tail] = element;
        tail = nextIndex(tail);
        if (tail == head) {
            doubleCapacity();
        }
    }

    @Override
    public double popFront() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        double result = elements[head];
        head = nextIndex(head);
        return result;
    }

    @Override
    public double popBack() {
        if (isEmpty()) {
            throw new NoSuchElementException();
        }
        tail = previousIndex(tail);
        return elements[tail];
    }

    @Override
    public boolean remove(double element) {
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

    @Override
    public long size() {
        // Masking the difference handles wrap: with capacity 8, head 6 and tail 2, (2 - 6) & 7
        // gives 4 elements, at slots 6, 7, 0 and 1.
        return (tail - head) & (elements.length - 1);
    }

    @Override
    public void clear() {
        // Keeps the current capacity and leaves old values in place; slots outside head..tail are
        // never read.
        head = 0;
        tail = 0;
    }

    @Override
    public int hashCode() {
        // A constant hash keeps equal deques hashing alike wherever their contents sit in the
        // buffer.
        return 42;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof DoubleArrayDeque)) {
            return false;
        }
        DoubleArrayDeque other = (DoubleArrayDeque) o;
        // Sizes are compared first, so the loop can read the second iterator without running past
        // its end.
        if (this.size() != other.size()) {
            return false;
        }
        DoubleIterator iterator1 = this.doubleIterator();
        DoubleIterator iterator2 = other.doubleIterator();
        while (iterator1.hasNext()) {
            if (iterator1.nextDouble() != iterator2.nextDouble()) {
                return false;
            }
        }
        assert iterator1.hasNext() == iterator2.hasNext();
        return true;
    }

    @Override
    public DoubleArrayDeque clone() {
        return new DoubleArrayDeque(this);
    }

    @Override
    public DoubleIterator doubleIterator() {
        return new ForwardIterator();
    }

    @Override
    public DoubleIterator reverseIterator() {
        return new ReverseIterator();
    }

    /**
     * Remove the element at array[i]. It shifts elements to the left
     * or the right, depending on which side would require fewer operations.
     */
    private void delete(int i) {
        final int mask = elements.length - 1;
        // front counts the elements before i, and back counts i and those after it. With capacity
        // 8, head 6, tail 3 and i 7, front is 1 and back is 4, so the element at 6 moves to 7 and
        // head becomes 7.
        final int front = (i - head) & mask;
        final int back = (tail - i) & mask;

        // Invariant: head <= i < tail mod circularity
        if (front < back) {
            if (head <= i) {
                System.arraycopy(elements, head, elements, head + 1, front);
            } else {
                // Here i lies in the wrapped low part, so slots 0..i-1 shift right, the last slot
                // is carried round to 0, and head..mask-1 shift right.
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
                // Here i lies in the high part past the wrap, so the rest of that part shifts
                // left, slot 0 is carried up to the last slot, and the low part shifts left.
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
        assert head == tail : "head: " + head + " tail: " + tail;
        int p = head;
        int n = elements.length;
        int r = n - p; // number of elements to the right of p
        // Throws ArithmeticException instead of wrapping when the length cannot double.
        int newCapacity = Math.multiplyExact(n, 2);
        double[] newArray = new double[newCapacity];
        // Unrolls the ring so the first element lands at index 0: with n 8 and p 3, slots 3..7 go
        // to 0..4 and slots 0..2 to 5..7, leaving head 0 and tail 8 in a 16-slot array.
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

    private static int nextPowerOfTwo(int n) {
        int power = MINIMAL_SIZE;
        while (power < n) {
            power = power << 1;
        }
        return power;
    }

    @Override
    public DoubleIterator iterator() {
        return doubleIterator();
    }

    private final class ReverseIterator implements DoubleIterator {
        /**
         * The bounds are captured when the iterator is created, so later changes to head or tail
         * are not reflected.
         */
        private final int end = head;
        private int pointer = tail;

        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        @Override
        public double nextDouble() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            // The pointer steps back before reading because it starts at tail, one past the last
            // element.
            pointer = previousIndex(pointer);
            return elements[pointer];
        }
    }

    private final class ForwardIterator implements DoubleIterator {
        private final int end = tail;
        private int pointer = head;

        @Override
        public boolean hasNext() {
            return pointer != end;
        }

        @Override
        public double nextDouble() {
            if (!hasNext()) {
                throw new NoSuchElementException();
            }
            double result = elements[pointer];
            pointer = nextIndex(pointer);
            return result;
        }
    }
}
