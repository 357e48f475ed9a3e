package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * VertexKeyMappingBuilder for keys of type {@link String}
 */
public final class StringVertexKeyMappingBuilder implements VertexKeyMappingBuilder {

  /**
   * Internal mapping from vertex key to vertex id
   */
  private final Object2IntMap<String> objectKeyToId;
  /**
   * The list position is the id, so ids are dense from 0 in insertion order.
   */
  private final ArrayList<String> idToObjectKey;

  /**
   * Constructor
   *
   * @param size the number of ids to reserve space for in this mapping
   */
  protected StringVertexKeyMappingBuilder(int size) {
    objectKeyToId = new Object2IntOpenHashMap<>(size);
    objectKeyToId.defaultReturnValue(-1);
    idToObjectKey = new ArrayList<>(size);
  }


  @Override
  public IdType getType() {
    return IdType.STRING;
  }

  @Override
  public int getKeyCount() {
    return objectKeyToId.size();
  }

  @Override
  public void add(Object key) {
    // Adds only to the id list; the map is filled separately through putKeyToId, so the two can
    // differ in size.
    this.idToObjectKey.add(String.valueOf(key));
  }

  @Override
  public int keyToIntId(Object key) {
    return objectKeyToId.getInt(String.valueOf(key));
  }

  @Override
  public void putKeyToId(Object key, int id) {
    this.objectKeyToId.put(String.valueOf(key), id);
  }

  @Override
  public int getSize() {
    return this.objectKeyToId.size();
  }

  @Override
  public int addNodeKey(Object key) {
    int id = objectKeyToId.getInt(String.valueOf(key));
    if (id == -1) {
      return addNodeKeyWithoutCheck(key);
    }
    return id;
  }

  @Override
  public int addNodeKeyWithoutCheck(Object key) {
    // The new id is the id list size, the number of ids handed out, so a repeated key still gets
    // a fresh id and the map then points the key to it.
    int id = idToObjectKey.size();
    String stringKey = String.valueOf(key);
    objectKeyToId.put(stringKey, id);
    idToObjectKey.add(stringKey);
    return id;
  }


  public String[] getIdToObjectArray(DataStructureFactory dataStructureFactory) {
    return idToObjectKey.toArray(new String[]{});
  }

  public Object2IntMap<String> getObjectKeyToId() {
    // Below DEFAULT_INIT_SIZE the map is copied into a new one sized to its entries; at or above
    // it the same instance is handed out, so later changes to this builder show through.
    if (getSize() < DEFAULT_INIT_SIZE) {
      return new Object2IntOpenHashMap<>(objectKeyToId);
    } else {
      return objectKeyToId;
    }
  }

  @Override
  public void clear() {
    // Empties only the id list; the key-to-id map keeps its entries.
    idToObjectKey.clear();
  }

  @Override
  public String toString() {
    return objectKeyToId.toString();
  }
}
