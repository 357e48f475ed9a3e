/*
 * Treats edge keys as identical to internal edge ids: a key is valid only when it lies in [0,
 * numEdges) and is then returned unchanged. The edge count is read through a supplier on every
 * check, so the bounds follow the graph or table as it stands at call time. Going from key to id
 * reports a miss as -1, while going from id to key throws instead.
 */
package oracle.pgx.runtime;

import java.util.function.LongSupplier;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.runtime.util.UnsafeUtils;

public final class IdentityEdgeKeyMapping implements EdgeKeyMapping {

    /**
     * Re-read on every bounds check rather than cached.
     */
    private final LongSupplier numEdges;

    public IdentityEdgeKeyMapping(Graph graph) {
        numEdges = graph::numEdges;
    }

    public IdentityEdgeKeyMapping(EdgeTable table) {
        numEdges = table::numEdges;
    }

    @Override
    public long idToLongKey(long id) {
        if (isOutOfBounds(id)) {
            throw new IndexOutOfBoundsException("Invalid edge id: " + id);
        }
        return id;
    }

    @Override
    public long keyToId(Object key) {
        // Any Number is accepted, for example an Integer 5 becomes 5L and a Double 5.9 truncates
        // to 5.
        if (!(key instanceof Number)) {
            String errorMessage =
                    ErrorMessages.getMessage("UNSUPPORTED_EDGE_KEY_TYPE", key.getClass());
            throw new IllegalArgumentException(errorMessage);
        }
        long k = ((Number) key).longValue();
        if (isOutOfBounds(k)) {
            return -1;
        }
        return k;
    }

    @Override
    public long keyToId(Long key) {
        if (isOutOfBounds(key)) {
            return -1;
        }
        return key;
    }

    @Override
    public long keyToId(long key) {
        if (isOutOfBounds(key)) {
            return -1;
        }
        return key;
    }

    private boolean isOutOfBounds(long id) {
        return (id < 0) || (id >= numEdges.getAsLong());
    }

    @Override
    public long getKeyCount() {
        return numEdges.getAsLong();
    }

    /**
     * No key table is kept, so keys can never be set here; the message names the config field for
     * creating an edge id mapping.
     */
    @Override
    public void setKey(long key, long id) {
        throw new IllegalStateException(
                ErrorMessages.getMessage(
                        "EDGE_KEY_MAPPING_NOT_DEFINED",
                        GraphLoadingConfig.Field.CREATE_EDGE_ID_MAPPING));
    }

    @Override
    public IdType getType() {
        return IdType.LONG;
    }

    @Override
    public void close() {
        // no-op
    }

    @Override
    public boolean isIdentityKeyMapping() {
        return true;
    }

    @Override
    public long getSizeInBytes() {
        return UnsafeUtils.SIZE_OF_Reference;
    }
}
