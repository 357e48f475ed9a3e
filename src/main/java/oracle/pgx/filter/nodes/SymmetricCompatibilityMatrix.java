/*
 * Compatibility matrix over a single enum. Both axes use the same constants, and every added or
 * removed pair is mirrored, so compatibility stays symmetric.
 */
package oracle.pgx.filter.nodes;

final class SymmetricCompatibilityMatrix<A extends Enum<A>> extends CompatibilityMatrix<A, A> {
    public SymmetricCompatibilityMatrix(A[] values) {
        super(values, values);
    }

    @Override
    public void addEntry(A a, A b) {
        super.addEntry(a, b);
        super.addEntry(b, a);
    }

    @Override
    public void removeEntry(A a, A b) {
        super.removeEntry(a, b);
        super.removeEntry(b, a);
    }

    /**
     * Marks every constant as compatible with itself. It writes the cells directly, which works
     * because both axes share the same array.
     */
    public void addDiagonal() {
        for (int i = 0; i < valuesA.length; i++) {
            compatibilityMatrix[i][i] = true;
        }
    }

    /**
     * With identical axes, only the first-axis wildcard is needed.
     */
    public void addWildcard(A a) {
        addWildcardForFirst(a);
    }

    public static <A extends Enum<A>> SymmetricCompatibilityMatrix<A> createFor(Class<? extends A> aClazz) {
        A[] valuesA = aClazz.getEnumConstants();

        return new SymmetricCompatibilityMatrix<A>(valuesA);
    }

}
