/*
 * The three-enum counterpart of the two-dimensional table, with one boolean cell for each triple
 * of constants, indexed by ordinal. Entries start false and are set one at a time, or a whole
 * plane at once through the wildcard methods. isCompatible reads a single cell.
 */
package oracle.pgx.filter.nodes;

class CompatibilityMatrix3D<
        A extends Enum<A>,
        B extends Enum<B>,
        C extends Enum<C>
        > {

    protected final boolean[][][] compatibilityMatrix;
    protected final A[] valuesA;
    protected final B[] valuesB;
    protected final C[] valuesC;

    public CompatibilityMatrix3D(A[] valuesA, B[] valuesB, C[] valuesC) {
        this.valuesA = valuesA;
        this.valuesB = valuesB;
        this.valuesC = valuesC;
        // Every cell starts false, so a triple counts as compatible only after it has been added.
        compatibilityMatrix = new boolean[valuesA.length][valuesB.length][valuesC.length];
    }

    public void addEntry(A a, B b, C c) {
        // The indices come from ordinal, so valuesA, valuesB and valuesC must keep the enums'
        // declared order.
        compatibilityMatrix[a.ordinal()][b.ordinal()][c.ordinal()] = true;
    }

    public void removeEntry(A a, B b, C c) {
        compatibilityMatrix[a.ordinal()][b.ordinal()][c.ordinal()] = false;
    }

    /**
     * This fills the plane for a. If B has 2 constants and C has 3, the loops set 2 × 3 = 6 cells.
     */
    public final void addWildcardForFirst(A a) {
        for (B b : valuesB) {
            for (C c : valuesC) {
                addEntry(a, b, c);
            }
        }
    }

    public final void addWildcardForSecond(B b) {
        for (A a : valuesA) {
            for (C c : valuesC) {
                addEntry(a, b, c);
            }
        }
    }

    /**
     * This fixes the third index and sets every combination of A and B, which is |A| × |B| cells.
     */
    public final void addWildcardForThird(C c) {
        for (A a : valuesA) {
            for (B b : valuesB) {
                addEntry(a, b, c);
            }
        }
    }

    /**
     * This returns true only if the triple was added, directly or through a wildcard, and has not
     * been removed since.
     */
    public final boolean isCompatible(A a, B b, C c) {
        return compatibilityMatrix[a.ordinal()][b.ordinal()][c.ordinal()];
    }

    public static <
            A extends Enum<A>,
            B extends Enum<B>,
            C extends Enum<C>
            > CompatibilityMatrix3D<A, B, C> createFor(Class<? extends A> aClazz, Class<? extends B> bClazz,
            Class<? extends C> cClazz) {
        // getEnumConstants returns the constants in declaration order, so each array index matches
        // the constant's ordinal.
        A[] valuesA = aClazz.getEnumConstants();
        B[] valuesB = bClazz.getEnumConstants();
        C[] valuesC = cClazz.getEnumConstants();
        return new CompatibilityMatrix3D<>(valuesA, valuesB, valuesC);
    }
}
