/*
 * Adds segment-list operations to the boolean byte-backed list by passing each call to the wrapped
 * BigByteSegmentList. Segment layout, addressing, element size and segment push and pop all come
 * from that content. Only the reported element type differs, since storage is a byte per element.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

public abstract class AbstractBigBooleanSegmentList<T extends BigByteSegmentList> extends
AbstractBigBooleanList<T> implements BigSegmentList {

    AbstractBigBooleanSegmentList(T content) {
        super(content);
    }

    @Override
    public long getOffsetInSegment(long index) {
        return content.getOffsetInSegment(index);
    }

    @Override
    public long indexToAddress(long index) {
        return content.indexToAddress(index);
    }

    @Override
    public long getElementsPerSegment() {
        return content.getElementsPerSegment();
    }

    @Override
    public long getSegmentSize() {
        return content.getSegmentSize();
    }

    @Override
    public List<Segment> getSegments() {
        return content.getSegments();
    }

    /**
     * Removes and returns a segment of the content list, so its elements leave this boolean view
     * as well.
     */
    @Override
    public Segment pop() {
        return content.pop();
    }

    @Override
    public void push(Segment segment, long numberOfElements) {
        content.push(segment, numberOfElements);
    }

    @Override
    public long size() {
        return content.size();
    }

    @Override
    public Class<?> getElementType() {
        // Reports boolean as the element type, while getElementSize still reports the byte size
        // used by content.
        return boolean.class;
    }

    @Override
    public long getElementSize() {
        return content.getElementSize();
    }
}
