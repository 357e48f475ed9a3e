package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the byte lists: keeps the factory that allocates their memory and compares element by
 * element with other byte lists and with java.util lists.
 */
public abstract class AbstractBigByteList implements BigByteList {

    private final DataStructureFactory dataStructureFactory;

    protected AbstractBigByteList(DataStructureFactory dataStructureFactory) {
        this.dataStructureFactory = dataStructureFactory;
    }

    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * Equal when both lists have the same size and the same elements in the same order, whatever
     * their storage.
     */
    public boolean equalsBigByteList(BigByteList other) {
        // Comparing sizes first keeps other.get(i) within bounds.
        if (size() != other.size()) {
            return false;
        }
        // A long index, because size() is a long.
        for (long i = 0; i < size(); i++) {
            if (get(i) != other.get(i)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equalsGenericList(List<Byte> other) {
        if (size() != other.size()) {
            return false;
        }
        // A null element in other throws NullPointerException when it is unboxed.
        for (int i = 0; i < other.size(); i++) {
            // Equal sizes mean size() fits in an int here, so the int index reaches every element.
            if (get(i) != other.get(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * The covariant return type means a clone keeps this base type.
     */
    @Override
    public abstract AbstractBigByteList clone();
}
