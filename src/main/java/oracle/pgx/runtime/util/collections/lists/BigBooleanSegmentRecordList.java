/*
 * Boolean list over record-structured byte segments, where each record holds recordSize booleans.
 * Besides flat indexing, it reads and writes a boolean by record index plus offset within the
 * record, converting to and from bytes as its parent does.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class BigBooleanSegmentRecordList extends AbstractBigBooleanSegmentList<BigByteSegmentRecordList> {

    public BigBooleanSegmentRecordList(DataStructureFactory dataStructureFactory, long recordsPerSegment,
                                       int recordSize) {
        super(new BigByteSegmentRecordList(dataStructureFactory, recordsPerSegment, recordSize));
    }

    public BigBooleanSegmentRecordList(DataStructureFactory dataStructureFactory, int recordSize) {
        super(new BigByteSegmentRecordList(dataStructureFactory, recordSize));
    }

    BigBooleanSegmentRecordList(BigBooleanSegmentRecordList other) {
        super(other.content.clone());
    }

    /**
     * Stores 1 for true and 0 for false at the given offset inside the record at recordIndex.
     */
    public void set(long recordIndex, int offsetInRecord, boolean element) {
        content.set(recordIndex, offsetInRecord, convert(element));
    }

    /**
     * Reads the byte at the given record and offset, and any nonzero value reads as true.
     */
    public boolean get(long recordIndex, int offsetInRecord) {
        return convert(content.get(recordIndex, offsetInRecord));
    }

    @Override
    public BigBooleanSegmentRecordList clone() {
        return new BigBooleanSegmentRecordList(this);
    }
}
