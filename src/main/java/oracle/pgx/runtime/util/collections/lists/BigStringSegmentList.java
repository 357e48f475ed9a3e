/*
 * Stores strings as long pointers in a BigLongSegmentList that each constructor hands to the
 * superclass, which keeps it as the pointers field. The copy constructor starts from an empty list
 * built with the other list's factory. It then appends a copy of each of the other's strings, made
 * by UnsafeUtils.cloneString, so clone produces separate string storage.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigStringSegmentList extends AbstractBigStringList
{


    public BigStringSegmentList(DataStructureFactory dataStructureFactory)
    {
        super(new BigLongSegmentList(dataStructureFactory), dataStructureFactory);
    }

    public BigStringSegmentList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory, long elementsPerSegment)
    {
        super(new BigLongSegmentList(allocationTracker, dataStructureFactory, elementsPerSegment), dataStructureFactory);
    }

    BigStringSegmentList(BigStringSegmentList other)
    {
        this(other.dataStructureFactory);

        for (long i = 0; i < other.size(); i++)
        {
            long pointer = UnsafeUtils.cloneString(other.pointers.get(i));
            pointers.add(pointer);
        }
    }

    @Override
    public BigStringSegmentList clone()
    {
        return new BigStringSegmentList(this);
    }


    public BigLongSegmentList getPointersList()
    {
        // The cast holds because every constructor here passes a BigLongSegmentList to the
        // superclass as the pointer list.
        return (BigLongSegmentList) pointers;
    }
}
