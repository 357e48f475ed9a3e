/*
 * Keeps a two-way mapping between dense int vertex ids and String vertex keys, using an array
 * indexed by id and a hash map from key to id. Every key is turned into its string form with
 * String.valueOf before it is stored or looked up, so the key 7 and the key "7" hit the same
 * entry. A lookup of a missing key returns -1. Instances are made empty from a size, copied from
 * another mapping, or filled from a StringVertexKeyMappingBuilder.
 */
package oracle.pgx.runtime.vertexkeymapping;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

import oracle.pgx.common.types.IdType;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

/**
 * VertexKeyMapping for keys of type {@link String}
 */
public final class StringVertexKeyMapping implements VertexKeyMapping {

  /**
   * Not used for lookups; it is only handed on when clone makes a copy.
   */
  private final DataStructureFactory dataStructureFactory;
  private final String[] idToObjectKey;
  private final Object2IntMap<String> objectKeyToId;

  /**
   * Constructor
   *
   * @param dataStructureFactory factory to create data structures with
   * @param size                 max number of ids
   */
  public StringVertexKeyMapping(DataStructureFactory dataStructureFactory, int size) {
    // The array gets size slots, so valid ids run from 0 to size - 1, and the map is pre-sized to
    // the same count.
    this(dataStructureFactory, new String[size], new Object2IntOpenHashMap<String>(size));
  }

  private StringVertexKeyMapping(DataStructureFactory dataStructureFactory, String[] idToObjectKey, Object2IntMap<String> objectKeyToId) {
    this.dataStructureFactory = dataStructureFactory;
    this.idToObjectKey = idToObjectKey;
    this.objectKeyToId = objectKeyToId;
    // Set here for whichever map is passed in, so getInt returns -1 on a miss in every mapping
    // this constructor builds.
    this.objectKeyToId.defaultReturnValue(-1);
  }

  StringVertexKeyMapping(DataStructureFactory dataStructureFactory, StringVertexKeyMapping other) {
    this(dataStructureFactory, other, other.idToObjectKey.length);
  }

  private StringVertexKeyMapping(DataStructureFactory dataStructureFactory, StringVertexKeyMapping other, int newSize) {
    this.dataStructureFactory = dataStructureFactory;
    // Arrays.copyOf cuts or pads: a length-4 array copied to newSize 6 gets two trailing null
    // slots, and to newSize 2 keeps only ids 0 and 1. The map below is copied whole whatever
    // newSize is.
    this.idToObjectKey = Arrays.copyOf(other.idToObjectKey, newSize);
    if (other.objectKeyToId == null) {
      this.objectKeyToId = null;
    } else {
      // A copied map means puts on the new mapping do not change the other one; the default of -1
      // is then set again on the copy.
      this.objectKeyToId = new Object2IntOpenHashMap<>(other.objectKeyToId);
      this.objectKeyToId.defaultReturnValue(-1);
    }
  }

  /**
   * Returns the internal array itself, so writes through it change this mapping.
   */
  String[] getIdToKey() {
    return idToObjectKey;
  }

  Object2IntMap<String> getKeyToIdMap() {
    return objectKeyToId;
  }

  StringVertexKeyMapping(DataStructureFactory dataStructureFactory, StringVertexKeyMappingBuilder mappingBuilder) {
    // The array is a fresh toArray copy, but the map may be the builder's own map once it holds at
    // least DEFAULT_INIT_SIZE keys.
    this(dataStructureFactory, mappingBuilder.getIdToObjectArray(dataStructureFactory), mappingBuilder.getObjectKeyToId());
  }

  @Override
  public StringVertexKeyMapping clone() {
    // Keeps the current length and the same factory.
    return copyRange(dataStructureFactory, idToObjectKey.length);
  }

  @Override
  public StringVertexKeyMapping copyRange(DataStructureFactory dataStructureFactory, int newSize) {
    return new StringVertexKeyMapping(dataStructureFactory, this, newSize);
  }

  @Override
  public IdType getType() {
    return IdType.STRING;
  }

  @Override
  public void addMapping(Object key, int id) {
    // A null key becomes the four-letter string "null", and an Integer 42 is stored as "42".
    String value = String.valueOf(key);
    // The id must lie in 0 to length - 1, or the array write throws.
    this.idToObjectKey[id] = value;
    // A second put with the same key replaces its id in the map, while the array slot of the old
    // id still holds the key.
    this.objectKeyToId.put(value, id);
  }

  @Override
  public Object idToKey(int id) {
    return idToObjectKey[id];
  }

  @Override
  public int keyToIntId(Object key) {
    return objectKeyToId.getInt(String.valueOf(key));
  }

  @Override
  public int getKeyCountInt() {
    // Counts distinct keys in the map, not array slots.
    return objectKeyToId.size();
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("Using object\n");
    builder.append("Ids->Keys: ").append(Arrays.toString(idToObjectKey)).append("\n");
    builder.append("Keys->Ids: ");
    // Each entry prints the class of its key, not the key text, followed by its id.
    for (Map.Entry<String, Integer> e : objectKeyToId.entrySet()) {
      builder.append("[")
          .append(e.getKey().getClass())
          .append("->")
          .append(e.getValue())
          .append("] ");
    }
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (Objects.isNull(o) || getClass() != o.getClass()) {
      return false;
    }
    StringVertexKeyMapping that = (StringVertexKeyMapping) o;
    return Arrays.equals(idToObjectKey, that.idToObjectKey) && Objects.equals(objectKeyToId, that.objectKeyToId);
  }

  @Override
  public int hashCode() {
    return Objects.hash(idToObjectKey, objectKeyToId);
  }

  @Override
  public long getSizeInBytes() {
    // Estimate: one reference per array slot plus a reference and an int per map entry; 10 slots
    // and 4 keys give 10 references plus 4 times a reference and an int.
    return idToObjectKey.length * UnsafeUtils.SIZE_OF_Reference +
        objectKeyToId.size() * (UnsafeUtils.SIZE_OF_Reference + UnsafeUtils.SIZE_OF_Int);
  }

}
