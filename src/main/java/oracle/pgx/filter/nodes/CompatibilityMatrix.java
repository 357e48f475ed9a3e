/*
 * A boolean table over every pair of constants from two enums, indexed by their ordinals. It
 * records which pairs are compatible.
 */
package oracle.pgx.filter.nodes;

class CompatibilityMatrix<A extends Enum<A>, B extends Enum<B>> {

    protected final boolean[][] compatibilityMatrix;
    protected final A[] valuesA;
    protected final B[] valuesB;

    public CompatibilityMatrix(A[] valuesA, B[] valuesB) {
        this.valuesA = valuesA;
        this.valuesB = valuesB;
        // Every cell starts false, so a pair is incompatible until it is added.
        compatibilityMatrix = new boolean[valuesA.length][valuesB.length];
    }

    public void addEntry(A a, B b) {
        // The cell is found by ordinal, so the arrays must list the constants in ordinal order, as
        // getEnumConstants does.
        compatibilityMatrix[a.ordinal()][b.ordinal()] = true;
    }

    public void removeEntry(A a, B b) {
        compatibilityMatrix[a.ordinal()][b.ordinal()] = false;
    }

    /**
     * This marks the whole row for a. If B has 3 constants, 3 cells become true.
     */
    public final void addWildcardForFirst(A a) {
        for (B b : valuesB) {
            addEntry(a, b);
        }
    }

    public final void addWildcardForSecond(B b) {
        for (A a : valuesA) {
            addEntry(a, b);
        }
    }

    /**
     * This returns false for any pair that was never added, or that was removed.
     */
    public final boolean isCompatible(A a, B b) {
        return compatibilityMatrix[a.ordinal()][b.ordinal()];
    }

    public static <
            A extends Enum<A>,
            B extends Enum<B>
            > CompatibilityMatrix<A, B> createFor(Class<? extends A> aClazz, Class<? extends B> bClazz) {
        A[] valuesA = aClazz.getEnumConstants();
        B[] valuesB = bClazz.getEnumConstants();
        return new CompatibilityMatrix<>(valuesA, valuesB);
    }
}
