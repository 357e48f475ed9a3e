package oracle.pgx.runtime.util.collections.lists;

import java.util.List;

import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * Base of the double lists: keeps the factory that allocates their memory and compares element by
 * element with other double lists and with java.util lists.
 * Elements are compared with Double.compare, so NaN equals NaN and 0.0 differs from -0.0, as in
 * a comparison of the stored bits.
 */
public abstract class AbstractBigDoubleList implements BigDoubleList {

    private final DataStructureFactory dataStructureFactory;

    protected AbstractBigDoubleList(DataStructureFactory dataStructureFactory) {
        this.dataStructureFactory = dataStructureFactory;
    }

    public DataStructureFactory getDataStructureFactory() {
        return dataStructureFactory;
    }

    /**
     * Equal when both lists have the same size and the same elements in the same order, whatever
     * their storage.
     */
    public boolean equalsBigDoubleList(BigDoubleList other) {
        // Comparing sizes first keeps other.get(i) within bounds.
        if (size() != other.size()) {
            return false;
        }
        // A long index, because size() is a long.
        for (long i = 0; i < size(); i++) {
            if (Double.compare(get(i), other.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    @Override
    public boolean equalsGenericList(List<Double> other) {
        if (size() != other.size()) {
            return false;
        }
        // A null element in other throws NullPointerException when it is unboxed.
        for (int i = 0; i < other.size(); i++) {
            // The boxed element is unboxed before the comparison. The sizes are equal, so the int
            // index reaches every element.
            if (Double.compare(get(i), other.get(i)) != 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * The covariant return type means a clone keeps this base type.
     */
    @Override
    public abstract AbstractBigDoubleList clone();
}
