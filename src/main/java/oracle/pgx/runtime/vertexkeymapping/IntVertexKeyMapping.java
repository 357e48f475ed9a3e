package oracle.pgx.runtime.vertexkeymapping;

/**
 * Adds primitive int lookups in both directions, so callers need not box keys as Object.
 */
public interface IntVertexKeyMapping extends VertexKeyMapping {

  /**
   * Maps a vertex id to a key
   *
   * @param id the vertex id
   * @return the key of the vertex with the given id
   */
  int idToIntKey(int id);

  /**
   * Maps a key to a vertex id
   *
   * @param key the the key
   * @return the vertex id of the vertex with the given key
   */
  int keyToId(int key);

}
