/*
 * Converts between user-facing edge keys and internal edge ids through the graph, using -1 as the
 * id that stands for a null key in both directions.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.util.ErrorMessages;

final class EdgeKeyConverter extends KeyConverter {
    protected GmGraph graph;
    EdgeKeyConverter(GmGraph graph) {
        this.graph = graph;
    }

    @Override
    public Object id2key(long id) {
        // Mirrors key2LongId, which maps a null key to -1.
        if (id == -1) {
            return null;
        }
        return graph.edgeId2Key(id);
    }

    @Override
    public Number key2id(Object key) {
        return key2LongId(key);
    }

    @Override
    public long key2LongId(Object key) {
        // for consistency with name2id
        if (key == null) {
            return -1;
        }
        GmGraph g = graph;
        // Allow Integer and Long keys as they are; String keys are decoded to Long.
        if (key.getClass() == Integer.class || key.getClass() == Long.class) {
        } else if (key.getClass() == String.class) {
            try {
                // Long.decode also accepts hexadecimal and octal forms, e.g. "0x10" and "020" both
                // give 16.
                key = Long.decode((String) key);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("CANNOT_PARSE_EDGE_KEY", key, IdType.LONG));
            }
        } else {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("CANNOT_COERCE_EDGE_KEY", key, IdType.LONG));
        }
        long idx = g.edgeKeyToId(key);
        // The graph reports an unknown key as -1, which is turned into an exception instead of
        // being returned.
        if (idx == -1) {
            throw new IllegalArgumentException(ErrorMessages.getMessage("EDGE_KEY_NOT_FOUND", key));
        }
        return idx;
    }
}
