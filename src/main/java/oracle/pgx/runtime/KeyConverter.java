package oracle.pgx.runtime;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.TypeConverter;

/**
 * A key converter can be used to convert the key (type String, Integer, Long) of a node or edge to
 * the internal id and vice versa.
 */
public abstract class KeyConverter {
    /**
     * Converts a key of a node or an edge to an internal identifier (Number of type Integer or
     * Long).
     *
     * @param key the key to convert
     * @return the converted identifier based on {@link IdType}
     */
    public abstract Number key2id(Object key);

    /**
     * Converts an internal node-id to a key of type {@link IdType}
     *
     * @param id the id to convert
     * @return the converted key based on {@link IdType}
     */
    public abstract Object id2key(long id);

    /**
     * The cast throws ClassCastException unless the converter returns a Long key.
     */
    public long id2LongKey(final long id) {
        return (Long) id2key(id);
    }

    /**
     * intValue narrows, so an id beyond the int range wraps instead of failing.
     */
    public int key2IntId(final Object key) {
        return key2id(key).intValue();
    }

    public long key2LongId(final Object key) {
        return key2id(key).longValue();
    }

    /**
     * Returns null when the property type maps to no entity type, so callers must check before
     * use.
     */
    public static KeyConverter getKeyConverter(final GmGraph graph, final PropertyType type) {
        final EntityType entityType = TypeConverter.propertyTypeToEntityType(type, false);
        if (entityType == null) {
            return null;
        }
        return getKeyConverter(graph, entityType);
    }

    /**
     * Only vertices and edges carry key converters; any other entity type is rejected with its
     * name as the message.
     */
    public static KeyConverter getKeyConverter(final GmGraph graph, final EntityType type) {
        switch (type) {
            case VERTEX:
                return graph.getVertexKeyConverter();
            case EDGE:
                return graph.getEdgeKeyConverter();
            default:
                throw new IllegalArgumentException(type.toString());
        }
    }
}
