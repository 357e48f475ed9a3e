/*
 * A string list whose storage is a BigLongArrayList holding one long pointer per string, with the
 * shared behaviour in AbstractBigStringList. The constructors differ only in whether a capacity
 * and an allocation tracker are passed on to that pointer list. Cloning builds a new list and
 * fills it through UnsafeUtils.cloneString.
 */
package oracle.pgx.runtime.util.collections.lists;

import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public final class BigStringArrayList extends AbstractBigStringList {

    public BigStringArrayList(DataStructureFactory dataStructureFactory) {
        super(new BigLongArrayList(dataStructureFactory), dataStructureFactory);
    }

    public BigStringArrayList(long capacity, DataStructureFactory dataStructureFactory) {
        super(new BigLongArrayList(capacity, dataStructureFactory), dataStructureFactory);
    }

    BigStringArrayList(AllocationTracker allocationTracker, DataStructureFactory dataStructureFactory) {
        super(new BigLongArrayList(allocationTracker, dataStructureFactory), dataStructureFactory);
    }

    BigStringArrayList(AllocationTracker allocationTracker, long capacity, DataStructureFactory dataStructureFactory) {
        super(new BigLongArrayList(allocationTracker, capacity, dataStructureFactory), dataStructureFactory);
    }

    /**
     * Reserves other.size() entries up front. It then passes each pointer, in order, through
     * UnsafeUtils.cloneString and appends the result, so index i in the copy matches index i in
     * other.
     */
    BigStringArrayList(BigStringArrayList other) {
        this(other.size(), other.dataStructureFactory);
        for (long i = 0; i < other.size(); i++) {
            long pointer = UnsafeUtils.cloneString(other.pointers.get(i));
            pointers.add(pointer);
        }
    }

    @Override
    public BigStringArrayList clone() {
        return new BigStringArrayList(this);
    }

}
