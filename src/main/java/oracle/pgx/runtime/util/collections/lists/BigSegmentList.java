package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

/**
 * A {@code BigSegmentList} objects is a list of {@link Segment segments}. It is a good data structure to be used by
 * {@link BigList} implementations to store its data.
 *
 * For performance, use {@link BigSegmentListUtils} for bulk operations on {@link BigSegmentList}.
 *
 * {@link BigSegmentListUtils} exposes the methods below:
 * <ul>
 *     <li>
 *         {@link BigSegmentListUtils#merge(BigSegmentList, BigSegmentList, long)} to append all elements of one list
 *         to another list
 *     </li>
 *     <li>
 *         {@link BigSegmentListUtils#copy(BigSegmentList, long, BigSegmentList, long, long)} to copy a segment of a
 *         list to another list
 *     </li>
 * </ul>
 */
public interface BigSegmentList extends BigList {
    /**
     * The minimum number of elements we keep in each segment.
     * <p>
     * It is currently set to 1<<17 elements per segment, that is, 1MB if the element is a long,
     * double, object or address (8 bytes), 0.5MB if the element is an int or float (4bytes), and so on.
     * This value is only a lower limit.
     */
    int MIN_ELEMENTS_PER_SEGMENT = 1 << 17;

    /**
     * Returns the offset of the element at the given index in the segment that
     * holds it.
     *
     * @param index The index into the list.
     *
     * @return The offset of that index in the corresponding memory segment. The returned value is in the range
     * {@code [0, getElementsPerSegment() - 1]}.
     */
    long getOffsetInSegment(long index);

    /**
     * Computes the absolute address of the list element at the given index.
     *
     * @param index The index of the element whose address should be computed.
     *
     * @return The absolute address corresponding to the index.
     */
    long indexToAddress(long index);

    /**
     * Returns the type of the elements contained in this list.
     *
     * @return The element type as a {@link Class} object.
     */
    Class<?> getElementType();

    /**
     * Returns the size in bytes of a single element.
     *
     * @return The number of bytes used to represent a single element.
     */
    long getElementSize();

    /**
     * Returns the number of elements that each memory segment can hold.
     *
     * @return The number of elements in one segment.
     */
    long getElementsPerSegment();

    /**
     * Returns the size of each memory segment in bytes.
     *
     * @return The size of a single segment in bytes.
     */
    long getSegmentSize();

    /**
     * Removes the last segment from the list.
     *
     * @return The {@link Segment} object that was popped, or {@code null} if the list was empty.
     */
    Segment pop();

    /**
     * Adds a segment to the end of the list. This method is only useful to the internals of {@link BigSegmentList}.
     *
     * @param segment   The segment to add to the list.
     * @param numElems  The number of elements in the segment.
     */
    void push(Segment segment, long numElems);

    /**
     * Returns the {@link List} of the {@link Segment segments} of this list.
     * Direct use of this method is discouraged. It is preferable to use static methods of {@link BigSegmentListUtils}.
     *
     * @return The {@link List} of {@link Segment segments} of this {@link BigSegmentList}
     */
    List<Segment> getSegments();
}
