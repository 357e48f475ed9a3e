/*
 * Resolves the two vertex ids used while one intermediate edge is evaluated to the source and
 * destination keys that the loading result currently holds. The key type is read from the result's
 * graph configuration, and the reported size is zero. Reverse lookup, copying and adding mappings
 * are not supported.
 */
package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.apache.commons.lang3.NotImplementedException;

final class IntermediateVertexKeyMapping implements VertexKeyMapping {

    private final IntermediateLoadingResult intermediateLoadingResult;

    IntermediateVertexKeyMapping(IntermediateLoadingResult intermediateLoadingResult) {
        this.intermediateLoadingResult = intermediateLoadingResult;
    }

    @Override
    public Object idToKey(int id) {
        // Id 0 stands for the current source vertex; the key is read fresh on each call, not
        // stored.
        if (id == 0) {
            return intermediateLoadingResult.getCurrentSourceNodeKey();
        }
        if (id == 1) {
            return intermediateLoadingResult.getCurrentDestinationNodeKey();
        }
        // Any other id throws; for example, idToKey(2) fails with message "2".
        throw new IllegalArgumentException(String.valueOf(id));
    }

    @Override
    public int keyToIntId(Object key) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public VertexKeyMapping clone() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public VertexKeyMapping copyRange(DataStructureFactory dataStructurefactory, int newSize) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public IdType getType() {
        return intermediateLoadingResult.getGraphConfig().getNodeKeyType();
    }

    @Override
    public int getKeyCountInt() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void addMapping(Object key, int id) {
        // Unlike the other unsupported members, this throws UnsupportedOperationException rather
        // than NotImplementedException.
        throw new UnsupportedOperationException("cannot add mapping to intermediate loading result");
    }

    @Override
    public long getSizeInBytes() {
        // Reports zero because no key table is held here, only a reference to the loading result.
        return 0;
    }
}
