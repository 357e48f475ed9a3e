/*
 * Wraps a native int vector behind the Vect interface and checks the bounds of each element
 * access. The one-argument constructor allocates a block through IntVectors, marks it owned and
 * registers it with the allocation tracker. The address constructor wraps memory held elsewhere
 * and leaves ownsVector false. doFree releases and unregisters only owned memory, so a view never
 * frees the storage it points into. Equality and hashing go by coordinate values, not by address.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.common.Mutable;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.AllocationTracker;
import oracle.pgx.runtime.util.UnsafeResource;
import oracle.pgx.runtime.util.UnsafeUtils;

public final class IntVect extends AbstractSynchronizedMemoryResource
        implements Vect<Integer>, Comparable<Vect<Integer>>, Mutable<Vect<Integer>>, UnsafeResource, Cloneable {
    private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;

    private final AllocationTracker allocationTracker = AllocationTracker.get();
    private final long vector;
    private final int dimension;
    /**
     * Stays false for views, and that is what stops doFree from releasing memory the view does not
     * own.
     */
    private boolean ownsVector;

    public IntVect(int dimension) {
        if (dimension <= 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
        }
        this.dimension = dimension;
        vector = IntVectors.createVector(dimension);
        ownsVector = true;
        allocationTracker.registerResource(this);
    }

    /**
     * No allocation or tracker registration happens here, so the caller must keep the address
     * valid for as long as this object is used.
     */
    public IntVect(long vector, int dimension) {
        if (dimension <= 0) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_VECTOR_DIMENSION"));
        }
        this.dimension = dimension;
        this.vector = vector;
    }

    @Override
    public long getBaseAddress() {
        return vector;
    }

    @Override
    public long getAllocatedBytes() {
        // Reports dimension * TYPE_SIZE even for a view that allocated nothing.
        return dimension * TYPE_SIZE;
    }

    @Override
    public int getDimension() {
        return dimension;
    }

    @Override
    public Integer[] toArray() {
        Integer[] array = new Integer[dimension];
        for (int i = 0; i < dimension; i++) {
            array[i] = get(i);
        }
        return array;
    }

    @Override
    public Integer get(int index) {
        // Unlike the raw IntVectors helpers, get and set check both bounds and throw
        // IllegalArgumentException for any index outside 0 to dimension - 1.
        if (index < 0 || index >= dimension) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_VECTOR_INDEX"));
        }
        return IntVectors.getValue(vector, index);
    }

    @Override
    public void set(int index, Integer value) {
        if (index < 0 || index >= dimension) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("INVALID_VECTOR_INDEX"));
        }
        IntVectors.setValue(vector, index, value);
    }

    @Override
    protected void doFree() {
        if (ownsVector) {
            IntVectors.destroyVector(vector, dimension);
            allocationTracker.unregisterResource(this);
        }
    }

    @Override
    public void SET(Vect<Integer> t) {
        // The dimensions must match exactly, and the coordinates are then copied one at a time
        // through set.
        if (dimension != t.getDimension()) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("VECTOR_DIMENSIONS_MISMATCH"));
        }
        for (int i = 0; i < dimension; i++) {
            set(i, t.get(i));
        }
    }

    @Override
    public Vect<Integer> GET() {
        return this;
    }

    @Override
    public long getSizeInBytes() {
        return dimension * TYPE_SIZE;
    }

    @Override
    public int compareTo(Vect<Integer> other) {
        // Vectors have no ordering, so every comparison throws.
        throw new UnsupportedOperationException(ErrorMessages.getMessage("INVALID_VECTOR_COMPARISON"));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof IntVect)) {
            return false;
        }

        IntVect that = (IntVect) obj;
        if (dimension != that.getDimension()) {
            return false;
        }
        for (int i = 0; i < dimension; i++) {
            if (!get(i).equals(that.get(i))) {
                return false;
            }
        }
        return true;
    }

    @Override
    public int hashCode() {
        int hashCode = 1;
        for (int i = 0; i < dimension; i++) {
            Integer e = get(i);
            // Uses the same recurrence as List.hashCode, so vectors with equal coordinates hash
            // alike, as equals requires. For example, [1, 2] gives 31 * (31 * 1 + 1) + 2 = 994.
            hashCode = 31 * hashCode + (e == null ? 0 : e.hashCode());
        }
        return hashCode;
    }

    @Override
    public String toString() {
        return VectHelpers.coordinatesToString(this, ';');
    }

    public PropertyType getType() {
        return PropertyType.INTEGER;
    }

    @Override
    public IntVect clone() {
        // The clone always gets its own owned allocation, so cloning a view gives an independent
        // vector.
        IntVect clone = new IntVect(dimension);
        for (int i = 0; i < dimension; i++) {
            clone.set(i, this.get(i));
        }
        return clone;
    }
}
