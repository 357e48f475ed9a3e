/*
 * Static helpers that treat a raw native address as a packed array of ints, where coordinate n
 * sits n int-sizes past the base address. createVector and copy allocate blocks that the caller
 * releases with destroyVector and the same dimension. The other methods access memory through
 * Unsafe with no bounds checks, so address and dimension must match a live allocation. norm relies
 * on the private maxValue scan to scale the coordinates before squaring them.
 */
package oracle.pgx.runtime.util.vectors;

import oracle.pgx.runtime.util.UnsafeUtils;

import sun.misc.Unsafe;

public final class IntVectors {

    private IntVectors() {
    }

    private static final Unsafe UNSAFE = UnsafeUtils.getUnsafe();
    private static final long TYPE_SIZE = UnsafeUtils.SIZE_OF_Int;

    public static long createVector(int dimension) {
        assert dimension > 0;
        return UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
    }

    public static void destroyVector(long vector, int dimension) {
        assert dimension > 0;
        UnsafeUtils.freeMemory(vector, dimension * TYPE_SIZE);
    }

    public static void setValue(long vector, int n, int value) {
        assert n >= 0;
        // The offset is computed in long arithmetic, and the assertion rejects only a negative n.
        long address = vector + n * TYPE_SIZE;
        UNSAFE.putInt(address, value);
    }

    public static int getValue(long vector, int n) {
        assert n >= 0;
        long address = vector + n * TYPE_SIZE;
        return UNSAFE.getInt(address);
    }

    public static long copy(long vector, int dimension) {
        assert dimension > 0;
        // The returned block belongs to the caller, who must free it with destroyVector and the
        // same dimension.
        long newVector = UnsafeUtils.allocateMemory(dimension * TYPE_SIZE);
        UNSAFE.copyMemory(vector, newVector, dimension * TYPE_SIZE);
        return newVector;
    }

    public static void copyFrom(long src, long dst, int dimension) {
        assert dimension > 0;
        UNSAFE.copyMemory(src, dst, dimension * TYPE_SIZE);
    }

    public static void setAll(long vector, int dimension, int value) {
        assert dimension > 0;
        for (int i = 0; i < dimension; i++) {
            UNSAFE.putInt(vector, value);
            vector += TYPE_SIZE;
        }
    }

    public static void scale(long vector, int dimension, int factor) {
        assert dimension > 0;
        for (int i = 0; i < dimension; i++) {
            int value = UNSAFE.getInt(vector);
            // Int multiplication wraps on overflow, as Java int arithmetic does.
            UNSAFE.putInt(vector, value * factor);
            vector += TYPE_SIZE;
        }
    }

    public static boolean vectorEquals(long vectorA, long vectorB, int dimension) {
        assert dimension > 0;
        for (int i = 0; i < dimension; i++) {
            int valueA = UNSAFE.getInt(vectorA);
            int valueB = UNSAFE.getInt(vectorB);
            if (valueA != valueB) {
                return false;
            }
            vectorA += TYPE_SIZE;
            vectorB += TYPE_SIZE;
        }
        return true;
    }

    public static int innerProduct(long vector1, long vector2, int dimension) {
        assert dimension > 0;
        int product = 0;
        for (int i = 0; i < dimension; i++) {
            int value1 = UNSAFE.getInt(vector1);
            int value2 = UNSAFE.getInt(vector2);
            // Both the products and the running sum are ints, so a large result wraps around
            // instead of failing.
            product += value1 * value2;
            vector1 += TYPE_SIZE;
            vector2 += TYPE_SIZE;
        }
        return product;
    }

    public static double norm(long vector, int dimension) {
        assert dimension > 0;
        double norm = 0;
        double max = maxValue(vector, dimension);
        // Only an all-zero vector has max 0, and returning here avoids dividing by zero.
        if (max == 0) {
            return 0;
        }
        // scale by the largest magnitude so the squares cannot overflow
        for (int i = 0; i < dimension; i++) {
            double value = UNSAFE.getInt(vector);
            value /= max;
            norm += value * value;
            vector += TYPE_SIZE;
        }
        // For example, [6, 8] gives max 8, scaled squares 0.5625 + 1 = 1.5625, square root 1.25,
        // and 1.25 times 8 = 10.
        return Math.sqrt(norm) * max;
    }

    public static String toString(long vector, int dimension) {
        StringBuilder builder = new StringBuilder("[");
        for (int i = 0; i < dimension; i++) {
            builder.append(getValue(vector, i));
            if (i < dimension - 1) {
                builder.append(", ");
            }
        }
        builder.append("]");
        return builder.toString();
    }

    // largest absolute value of the vector's coordinates
    private static double maxValue(long vector, int dimension) {
        double max = Double.NEGATIVE_INFINITY;
        for (int i = 0; i < dimension; i++) {
            // The cast to double comes before abs because Math.abs on the int Integer.MIN_VALUE
            // stays negative. As a double it becomes 2147483648.0.
            double value = Math.abs((double) UNSAFE.getInt(vector));
            if (value > max) {
                max = value;
            }
            vector += TYPE_SIZE;
        }
        return max;
    }

}
