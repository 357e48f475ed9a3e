/*
 * Declares a growable, cloneable list of timestamps with zone offsets, where each entry is a long
 * timestamp paired with an int offset. Entries are reached whole or through a part argument, and
 * OffsetDateTime values can be set or appended directly.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.time.OffsetDateTime;

import oracle.pgx.common.util.MemoryResource;

public interface BigTimestampWithTimezoneList extends MemoryResource, Cloneable {

    void resize(long newSize, int initialValue);

    void setTimestampWithTimezoneSolution(long index, int part, OffsetDateTime offsetDateTime);

    void setTimestampWithTimezoneSolution(long index, OffsetDateTime offsetDateTime);

    void addTimestampWithTimezone(OffsetDateTime offsetDateTime);

    /**
     * The covariant return type means every implementation's clone must produce a
     * TwoListBigTimestampWithTimezoneList.
     */
    TwoListBigTimestampWithTimezoneList clone();

    long getTimestamp(long index);

    long getTimestamp(long index, int part);

    int getOffset(long index);

    int getOffset(long index, int part);

    void setTimestamp(long index, long timestamp);

    void setTimestamp(long index, int part, long timestamp);

    void addTimestamp(long timestamp);

    void setOffset(long index, int offset);

    void setOffset(long index, int part, int offset);

    void addOffset(int offset);

    long size();

}
