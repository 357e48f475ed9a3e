package oracle.pgx.runtime.util.arrays;

/**
 * A default implementation of the {@link ArrayHasher} interface for {@link oracle.pgx.runtime.util.arrays.GenericArray}.
 */
final class GenericArrayHasher<T> implements ArrayHasher<GenericArray<T>> {

    /**
     * Hash over the elements from start up to the bound, seeded with 1 and multiplied by 31 per
     * step; an element that is null fails in hashCode.
     */
    @Override
    public int hash(GenericArray<T> array, long start, long length) {
        int hashCode = 1;
        for (long i = start; i < start + length; i++) {
            hashCode = 31 * hashCode + array.get(i).hashCode();
        }
        return hashCode;
    }

}
