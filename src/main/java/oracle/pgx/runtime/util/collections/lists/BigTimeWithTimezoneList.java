/*
 * Declares a growable, cloneable list of times with zone offsets, where each entry is read and
 * written as an int time and an int offset. Entries can be accessed whole or through a part
 * argument, and OffsetTime values can be set or appended directly.
 */
package oracle.pgx.runtime.util.collections.lists;

import java.time.OffsetTime;

import oracle.pgx.common.util.MemoryResource;

public interface BigTimeWithTimezoneList extends MemoryResource, Cloneable {

    void resize(long newSize, int initialValue);

    void setTimeWithTimezoneSolution(long index, int part, OffsetTime offsetTime);

    void setTimeWithTimezoneSolution(long index, OffsetTime offsetTime);

    void addTimeWithTimezone(OffsetTime offsetTime);

    /**
     * The covariant return type means every implementation's clone must produce a
     * TwoListBigTimeWithTimezoneList.
     */
    TwoListBigTimeWithTimezoneList clone();

    int getTime(long index);

    int getTime(long index, int part);

    int getOffset(long index);

    int getOffset(long index, int part);

    void setTime(long index, int time);

    void setTime(long index, int part, int time);

    void setOffset(long index, int offset);

    void setOffset(long index, int part, int offset);

    void addTime(int time);

    void addOffset(int offset);

    long size();

}
