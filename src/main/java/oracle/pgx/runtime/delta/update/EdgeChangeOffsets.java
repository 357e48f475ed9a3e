package oracle.pgx.runtime.delta.update;

import oracle.pgx.common.Measurable;
import oracle.pgx.runtime.util.UnsafeUtils;

/**
 * This wrapper class stores the a prefix sum of changeset actions for all nodes in a single class.
 */
final class EdgeChangeOffsets implements Measurable {

    private final int[] sumsAdded;
    private final int[] sumsRemoved;
    private final int[] sumsUpdated;

    EdgeChangeOffsets(int tmpNumVertices) {
        /// contains offset for edge changes for particular node (implicitly using struct).
        /// Either using node entries or label entries indexes respectively.
        sumsAdded = new int[tmpNumVertices + 1];
        sumsRemoved = new int[tmpNumVertices + 1];
        sumsUpdated = new int[tmpNumVertices + 1];
    }

    /**
     * Returns the live array; writes through it change the stored offsets.
     */
    int[] getSumsAdded() {
        return sumsAdded;
    }

    int getSumsAdded(int i) {
        return sumsAdded[i];
    }

    int[] getSumsRemoved() {
        return sumsRemoved;
    }

    int getSumsRemoved(int i) {
        return sumsRemoved[i];
    }

    int[] getSumsUpdated() {
        return sumsUpdated;
    }

    int getSumsUpdated(int i) {
        return sumsUpdated[i];
    }

    void setSumsAdded(int idx, int value) {
        sumsAdded[idx] = value;
    }

    void setSumsRemoved(int idx, int value) {
        sumsRemoved[idx] = value;
    }

    void setSumsUpdated(int idx, int value) {
        sumsUpdated[idx] = value;
    }

    @Override
    public long getSizeInBytes() {
        // All three arrays have the same length, e.g. 101 entries give 101 * 3 * 4 = 1212 bytes.
        // The product is computed in int.
        return sumsAdded.length * 3 * UnsafeUtils.SIZE_OF_Int;
    }

}
