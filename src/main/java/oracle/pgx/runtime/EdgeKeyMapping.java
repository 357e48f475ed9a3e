package oracle.pgx.runtime;

import oracle.pgx.runtime.keymapping.KeyMapping;

/**
 * A mapping between edge keys and edge IDs.
 *
 */
public interface EdgeKeyMapping extends KeyMapping {

    /**
     * Boxes the primitive key; callers that can use idToLongKey avoid the allocation.
     */
    @Override
    default Object idToKey(long id) {
        return idToLongKey(id);
    }

    /**
     * Get the long key at specified id. Retrieving the long key allows to avoid boxing. Note that
     * this method does not use Strongly-Typed-IDs, an ID/long here can be either representing a
     * vertex or edge.
     *
     * @param id
     *            Id specifying index in dense array
     * @return Long representing the vertex id or edge id stored in specified index
     */
    long idToLongKey(long id);

    /**
     * Returns the id of a vertex/edge given its key.
     * Note that this method does not use Strongly-Typed-IDs, an
     * ID/long here can be either representing a vertex or edge.
     *
     * @param key
     *            Key/ID identifying a vertex or edge
     * @return unique id of the vertex/edge
     */
    long keyToId(Long key);

    /**
     * Returns the id of a vertex/edge given its key.
     * Note that this method does not use Strongly-Typed-IDs, an
     * ID/long here can be either representing a vertex or edge.
     *
     * @param key
     *            Key/ID identifying a vertex or edge
     * @return unique id of the vertex/edge
     */
    long keyToId(long key);

    /**
     * Sets the key stored at the given id.
     *
     * @param key
     *            Long representing the vertex id or edge id stored in specified index
     * @param id
     *            Id (index) in dense array
     */
    void setKey(long key, long id);

    /**
     * Edge key mappings always store explicit keys, so ids are never treated as their own keys.
     */
    @Override
    default boolean isIdentityKeyMapping() {
        return false;
    }
}
