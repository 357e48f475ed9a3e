package oracle.pgx.runtime.util.collections.lists;

import java.util.Collections;
import java.util.List;

import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;

/**
 * This class provides utility functions to improve the performance of copy and merge operations.
 */
public final class BigSegmentListUtils {

    /**
     * Private constructor to avoid instantiation.
     */
    private BigSegmentListUtils() {
    }

    /**
     * Raises {@code recordsPerSegment} by doubling until the records fill a segment of at least
     * {@link BigSegmentList#MIN_ELEMENTS_PER_SEGMENT} elements, the least length a segment list gives its segments.
     */
    static long recordsPerSegment(long recordsPerSegment, int elementsPerRecord) {
        long records = recordsPerSegment;
        while (records > 0 && elementsPerRecord > 0
            && records * elementsPerRecord < BigSegmentList.MIN_ELEMENTS_PER_SEGMENT) {
            records <<= 1;
        }
        return records;
    }

    /**
     * Copies {@code length} elements from {@link BigSegmentList} {@code src} to {@link BigSegmentList} {@code
     * dest}.
     *
     * @param src       source {@link BigSegmentList}
     * @param srcIndex  index in {@code src} of the elements to copy
     * @param dest      destination {@link BigSegmentList}
     * @param destIndex index in {@code dest} at which the elements are going to be copied
     * @param length    number of elements to copy
     */
    public static void copy(BigSegmentList src, long srcIndex, BigSegmentList dest, long destIndex, long length) {
        // Rejects lists of different classes or segment sizes, negative arguments and out-of-range
        // copies before any memory is touched.
        copyArgumentCheck(src, srcIndex, dest, destIndex, length);

        long typeSize = src.getElementSize();
        long segmentSize = src.getSegmentSize();
        // The segment size must be a whole multiple of the element size, or the element count per
        // segment would be truncated.
        assert (segmentSize % typeSize == 0);
        // Taken from src alone. The argument check makes dest share its class and segment size.
        long elementsPerSegment = segmentSize / typeSize;
        long remainingElements = length;
        long curSrcIndex = srcIndex;
        long curDestIndex = destIndex;

        // Each pass copies the longest run that is contiguous in both the source and destination
        // segments. Example with 8 per segment: src offset 6, dest offset 3 and 10 remaining copy
        // 2. The next pass has src offset 0 and dest offset 5, so it copies 3.
        while (remainingElements > 0) {
            long srcOffsetInSegment = src.getOffsetInSegment(curSrcIndex);
            long srcRemainingElements = Math.min(remainingElements, elementsPerSegment - srcOffsetInSegment);
            long destOffsetInSegment = dest.getOffsetInSegment(curDestIndex);
            long destAvailableSpace = (elementsPerSegment - destOffsetInSegment);
            long elementsToCopy = Math.min(srcRemainingElements, destAvailableSpace);
            // Positive whenever elements remain, because both offsets are below
            // elementsPerSegment.
            assert (elementsToCopy > 0) : elementsToCopy;
            long absSrcAddress = src.indexToAddress(curSrcIndex);
            long absDestAddress = dest.indexToAddress(curDestIndex);
            UnsafeUtils.copyMemory(absSrcAddress, absDestAddress, elementsToCopy, typeSize);
            remainingElements -= elementsToCopy;
            curSrcIndex += elementsToCopy;
            curDestIndex += elementsToCopy;
        }
    }

    /**
     * Copies {@code length} elements from {@link BigSegmentList} {@code src} to {@link ArrayInterface} {@code
     * destArray}.
     *
     * @param src       source {@link BigSegmentList}
     * @param srcIndex  index in {@code src} of the elements to copy
     * @param destArray destination {@link ArrayInterface}
     * @param destIndex index in {@code destArray} at which the elements are going to be copied
     * @param length    number of elements to copy
     */
    public static void copyInArray(BigSegmentList src, long srcIndex, ArrayInterface destArray, long destIndex, long length) {
        copyInArrayArgumentCheck(src, srcIndex, destArray, destIndex, length);
        // The argument check above guarantees this cast succeeds.
        UnsafeArray dest = (UnsafeArray) destArray;

        long typeSize = src.getElementSize();
        long segmentSize = src.getSegmentSize();
        assert (segmentSize % typeSize == 0);
        long elementsPerSegment = segmentSize / typeSize;
        long remainingElements = length;
        long curSrcIndex = srcIndex;
        long curDestIndex = destIndex;

        while (remainingElements > 0) {
            long srcOffsetInSegment = src.getOffsetInSegment(curSrcIndex);
            // Only source segment boundaries split the copy. The destination is addressed as one
            // block starting at getAddressOf.
            long elementsToCopy = Math.min(remainingElements, elementsPerSegment - srcOffsetInSegment);

            assert elementsToCopy > 0 : elementsToCopy;
            long absSrcAddress = src.indexToAddress(curSrcIndex);
            long absDestAddress = dest.getAddressOf(curDestIndex);
            UnsafeUtils.copyMemory(absSrcAddress, absDestAddress, elementsToCopy, typeSize);
            remainingElements -= elementsToCopy;
            curSrcIndex += elementsToCopy;
            curDestIndex += elementsToCopy;
        }
    }

    /**
     * Appends the paths of list2 after those of list1. The start and end indexes of list2 are
     * shifted in place, so list2 is changed too.
     */
    public static void mergeWithoutDataReordering(BigPathSegmentList list1, BigPathSegmentList list2) {
        BigLongSegmentList begin1 = list1.getPathsStartIndexList();
        BigLongSegmentList end1 = list1.getPathsEndIndexList();

        BigIntSegmentList vertexList1 = list1.getPathsVertexList();
        BigIntSegmentList vertexTableList1 = list1.getPathsVertexTableList();

        BigLongSegmentList edgesList1 = list1.getPathsEdgeList();
        BigIntSegmentList edgesTableList1 = list1.getPathsEdgeTableList();

        BigLongSegmentList begin2 = list2.getPathsStartIndexList();
        BigLongSegmentList end2 = list2.getPathsEndIndexList();

        BigIntSegmentList vertexList2 = list2.getPathsVertexList();
        BigIntSegmentList vertexTableList2 = list2.getPathsVertexTableList();

        BigLongSegmentList edgesList2 = list2.getPathsEdgeList();
        BigIntSegmentList edgesTableList2 = list2.getPathsEdgeTableList();

        // Uses the same max rule as addPathStart. Example: with 7 vertices and 7 edges in list1, a
        // list2 path at [0, 3) becomes [7, 10).
        long offset = Math.max(list1.getTotalPathsVertexSize(), list1.getTotalPathsEdgeSize());

        // update indexes list2 : add offset
        for (long i = 0; i < begin2.size(); i++) {
            begin2.set(i, begin2.get(i) + offset);
            end2.set(i, end2.get(i) + offset);
        }

        // The size constants must match each list's element type: long for indexes and edge ids,
        // int for the rest.
        mergeWithoutDataReordering(begin1, begin2, UnsafeUtils.SIZE_OF_Long);
        mergeWithoutDataReordering(end1, end2, UnsafeUtils.SIZE_OF_Long);

        mergeWithoutDataReordering(vertexList1, vertexList2, UnsafeUtils.SIZE_OF_Int);
        mergeWithoutDataReordering(vertexTableList1, vertexTableList2, UnsafeUtils.SIZE_OF_Int);

        mergeWithoutDataReordering(edgesList1, edgesList2, UnsafeUtils.SIZE_OF_Long);
        mergeWithoutDataReordering(edgesTableList1, edgesTableList2, UnsafeUtils.SIZE_OF_Int);
    }

    /**
     * Appends the elements of {@code list2} to {@code list1}, keeping their order.
     * Each time we meet a segment from {@code list2} we have two cases to deal with:
     * <ul>
     *     <li>
     *         Either {@code list1} is empty.
     *         In that case, we can add our {@link Segment segment} from {@code list2} directly to {@code list1},
     *         without any copying.
     *     </li>
     *     <li>
     *         Otherwise, the last {@link Segment} of {@code list1} is merged with our {@link Segment} from
     *         {@code list2}, potentially spreading the elements on two segments.
     *     </li>
     * </ul>
     *
     * Calling this method between lists with different numbers of elements per segments will produce an exception.
     *
     * @param list1     destination {@link BigSegmentList}
     * @param list2     source {@link BigSegmentList}
     * @param typeSize  size of the elements found in the lists
     */
    public static void mergeWithoutDataReordering(BigSegmentList list1, BigSegmentList list2, long typeSize) {
        // Throws IllegalArgumentException when the segment capacities differ.
        checkSameNumberOfElementsPerSegment(list1, list2);

        long elementsPerSegment = list1.getElementsPerSegment();
        List<Segment> list2Segments = list2.getSegments();
        // Every segment of list2 is taken as full except the last. Example with 4 per segment and
        // size 10: 4, 4, 2.
        long leftToCopyList2 = list2.size();

        // Segments are handled in list order, which keeps the element order of list2.
        for (int i = 0; i < list2Segments.size(); i++) {
            Segment list2Segment = list2Segments.get(i);
            long elementsInSegment2 = Math.min(leftToCopyList2, elementsPerSegment);
            leftToCopyList2 -= elementsInSegment2;
            appendSegment(list1, list2Segment, elementsInSegment2, elementsPerSegment, typeSize);
        }
    }

    private static void appendSegment(BigSegmentList destinationList, Segment sourceSegment,
            long elementsInSourceSegment, long elementsPerSegment, long typeSize) {
        // Computed before the pop. A full last segment counts as elementsPerSegment, and so does
        // an empty list, whose value is then unused.
        long elementsInDestinationSegment = getElementsInLastSegment(destinationList.size(), elementsPerSegment);
        Segment destinationSegment = destinationList.pop();

        // empty destination: reuse the source segment as is
        if (destinationSegment == null) {
            destinationList.push(sourceSegment, elementsInSourceSegment);
            return;
        }

        // Merging one partial and one source segment yields at most two segments.
        List<Segment> mergedSegments = Segment.mergeSegments(destinationSegment, elementsInDestinationSegment,
                sourceSegment, elementsInSourceSegment, typeSize);
        assert mergedSegments.size() <= 2;

        // Example with 4 per segment: 3 + 3 elements give 2, pushed as 4 then 2. 1 + 2 give a
        // single segment of 3.
        long remainingElements = getElementsInLastSegment(elementsInDestinationSegment + elementsInSourceSegment,
                elementsPerSegment);

        if (mergedSegments.size() == 1) {
            destinationList.push(mergedSegments.get(0), remainingElements);
        } else {
            destinationList.push(mergedSegments.get(0), elementsPerSegment);
            destinationList.push(mergedSegments.get(1), remainingElements);
        }
    }

    /**
     * Returns the number of elements in the last segment of a list, counting a full last segment as
     * {@code elementsPerSegment}.
     */
    private static long getElementsInLastSegment(long numberOfElements, long elementsPerSegment) {
        // Example with 4 per segment: 10 elements give 2, 8 give 4, and 0 gives 4.
        long elementsInLastSegmentOfList = numberOfElements % elementsPerSegment;
        return elementsInLastSegmentOfList == 0 ? elementsPerSegment : elementsInLastSegmentOfList;
    }

    /**
     * Appends the elements of {@code list2} to {@code list1}, reusing the segments of {@code list2}.
     * The partially filled last segments of both lists are merged and added last, so the elements of the last
     * segment of {@code list1} may end up after elements of {@code list2}.
     *
     * Calling this method between lists with different numbers of elements per segments will produce an exception.
     *
     * @param list1     destination {@link BigSegmentList}
     * @param list2     source {@link BigSegmentList}
     * @param typeSize  size of the elements found in the lists
     */
    public static void merge(BigSegmentList list1, BigSegmentList list2, long typeSize) {
        checkSameNumberOfElementsPerSegment(list1, list2);

        // we have the guarantee that both lists have the same elementsPerSegment
        long elementsPerSegment = list1.getElementsPerSegment();

        // number of elements in the final segment, 0 if it is full
        long elementInLastSegment = (list1.size() + list2.size()) % elementsPerSegment;

        // The partial last segments are popped before list2's segments are read. toAddSegments
        // therefore holds full segments followed by the merged ones.
        List<Segment> mergedSegments = mergeLastSegments(list1, list2, typeSize);
        List<Segment> toAddSegments = list2.getSegments();
        toAddSegments.addAll(mergedSegments);

        // Nothing to push. This happens, for example, when both lists are empty.
        if (toAddSegments.size() == 0) {
            return;
        }

        long toAddSegmentsSize = toAddSegments.size();

        for (int i = 0; i < toAddSegments.size(); i++) {
            // Only the final pushed segment may be partial. Example with 4 per segment, list1 size
            // 6 and list2 size 5: list1 keeps 4, then gets 4 from list2 and 3 merged, 11 in all.
            boolean lastAndNotFull = (i == toAddSegmentsSize - 1) && elementInLastSegment > 0;
            long elements = lastAndNotFull ? elementInLastSegment : elementsPerSegment;
            list1.push(toAddSegments.get(i), elements);
        }

    }

    private static void checkSameNumberOfElementsPerSegment(BigSegmentList list1, BigSegmentList list2) {
        long list1ElementsPerSegment = list1.getElementsPerSegment();
        long list2ElementsPerSegment = list2.getElementsPerSegment();
        if (list1ElementsPerSegment != list2ElementsPerSegment) {
            throw new IllegalArgumentException("Trying to merge lists with different number of elements per segment. " +
                            "First list has " + list1ElementsPerSegment +
                            " elements per segment while second one has " + list2ElementsPerSegment);
        }
    }

    /**
     * Returns the {@link Segment segments} resulting from the merge of the last {@link Segment segments} of each
     * {@link BigSegmentList}.
     *
     * @param list1    first {@link BigSegmentList}
     * @param list2    second {@link BigSegmentList}
     * @param typeSize number of bytes needed to store an element of any list
     *
     * @return a {@link List} of {@link Segment}
     */
    private static List<Segment> mergeLastSegments(BigSegmentList list1, BigSegmentList list2, long typeSize) {
        long elementsPerSegment = list1.getElementsPerSegment();
        // A remainder of 0 means the last segment is full or the list is empty, so nothing is
        // popped from that list.
        long elementsInLastSegmentList1 = list1.size() % elementsPerSegment;
        long elementsInLastSegmentList2 = list2.size() % elementsPerSegment;

        // Both lists end in a partial segment. These are popped and combined into one or two
        // segments.
        if (elementsInLastSegmentList1 != 0 && elementsInLastSegmentList2 != 0) {
            Segment segment1 = list1.pop();
            Segment segment2 = list2.pop();
            return Segment.mergeSegments(segment1, elementsInLastSegmentList1, segment2, elementsInLastSegmentList2,
                    typeSize);
        }

        // We have at most ONE segment to pop from any list
        if (elementsInLastSegmentList1 != 0) {
            // Only one partial segment exists, and it is moved as it is.
            return Collections.singletonList(list1.pop());
        } else if (elementsInLastSegmentList2 != 0) {
            return Collections.singletonList(list2.pop());
        } else {
            return Collections.emptyList();
        }
    }

    private static void copyInArrayArgumentCheck(BigSegmentList src, long srcIndex, ArrayInterface dest, long destIndex, long length) {
        // The copy works on raw addresses, so the destination must be an UnsafeArray or a subclass
        // of it.
        if (!UnsafeArray.class.isAssignableFrom(dest.getClass())) {
            throw new IllegalArgumentException("This method currently only works with unsafe arrays");
        }

        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }

        if (srcIndex < 0) {
            throw new IllegalArgumentException("srcIndex < 0");
        }

        if (destIndex < 0) {
            throw new IllegalArgumentException("destIndex < 0");
        }

        if (srcIndex + length > src.size()) {
            throw new IllegalArgumentException(
                    "copy range bigger than source list size: " + (srcIndex + length) + " / " + src.size());
        }

        if (destIndex + length > dest.length()) {
            throw new IllegalArgumentException(
                    "copy range bigger than destination array length: " + (destIndex + length) + " / " + dest.length());
        }

        // The element types must be the same Class object. A different type would be copied byte
        // for byte with a wrong layout.
        if (src.getElementType() != dest.getElementType()) {
            throw new IllegalArgumentException("Element type mismatch: " + src.getElementType() + " vs. " + dest.getElementType());
        }
    }

    private static void copyArgumentCheck(BigSegmentList src, long srcIndex, BigSegmentList dest, long destIndex, long length) {
        // Exact class equality is required, so a subclass is rejected even though it is
        // assignable.
        if (src.getClass() != dest.getClass()) {
            throw new IllegalArgumentException(
                    "Incompatible segment lists: " + src.getClass() + " and " + dest.getClass());
        }

        if (length < 0) {
            throw new IllegalArgumentException("length < 0");
        }

        if (srcIndex < 0) {
            throw new IllegalArgumentException("srcIndex < 0");
        }

        if (destIndex < 0) {
            throw new IllegalArgumentException("destIndex < 0");
        }

        if (srcIndex + length > src.size()) {
            throw new IllegalArgumentException(
                    "copy range bigger than source list size: " + (srcIndex + length) + " / " + src.size());
        }

        if (destIndex + length > dest.size()) {
            throw new IllegalArgumentException(
                    "copy range bigger than destination array length: " + (destIndex + length) + " / " + dest.size());
        }

        // copy derives elementsPerSegment from src alone, so the segment sizes must be equal.
        if (src.getSegmentSize() != dest.getSegmentSize()) {
            throw new IllegalArgumentException("Incompatible segment sizes for the lists to be copied");
        }
    }

}
