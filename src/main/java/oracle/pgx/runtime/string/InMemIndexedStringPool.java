/*
 * Gives each distinct string a dense int id equal to its position in an append-only list, with a
 * hash map for the reverse lookup from string to id. put checks the map first, then asks the
 * pooling policy before appending, so list and map grow in step. merge feeds another pool's
 * strings through put to build a table that translates the other pool's ids into ids of this pool.
 * Memory use is reported as a fixed per-entry estimate.
 */
package oracle.pgx.runtime.string;

import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.pgx.runtime.util.UnsafeUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Stores and merges {@link IndexedStringPool}s that are based on an in-memory list of strings.
 */
public class InMemIndexedStringPool implements IndexedStringPool {

  private static final Logger LOG = LoggerFactory.getLogger(InMemIndexedStringPool.class);

  /**
   * The index in this list is the id; entries are only appended, so ids already handed out stay
   * valid.
   */
  private final List<String> stringList;
  /**
   * Reverse of stringList: each string maps to its index in the list.
   */
  private final Object2IntMap<String> stringToId;
  private final StringPoolPolicy poolingPolicy;

  public InMemIndexedStringPool() {
    this(StringPoolPolicy.limitedPoolingPolicy(StringPool.getMaxStringPoolSize()));
  }

  public InMemIndexedStringPool(StringPoolPolicy poolingPolicy) {
    this.stringList = new ArrayList<>();
    this.stringToId = new Object2IntOpenHashMap();
    this.poolingPolicy = poolingPolicy;
  }

  /**
   * Takes the list and map as given, without copying them or checking that they agree, so callers
   * must pass a map where each string maps to its list index.
   */
  public InMemIndexedStringPool(List<String> stringList, Object2IntMap<String> stringToId, StringPoolPolicy poolingPolicy) {
    this.stringList = stringList;
    this.stringToId = stringToId;
    this.poolingPolicy = poolingPolicy;
    LOG.debug("created indexed string pool with {} distinct values", stringList.size());
  }

  public InMemIndexedStringPool(IndexedStringPool stringPool) {
    // filled by put() below so that ids match the list positions
    this.stringList = new ArrayList<>(stringPool.size());
    this.stringToId = new Object2IntOpenHashMap(stringPool.size());
    this.poolingPolicy = stringPool.getPoolingPolicy();
    stringPool.forEach(this::put);
  }

  public static IndexedStringPool createIndexedPoolFromList(List<String> stringList) {
    return createIndexedPoolFromList(stringList, StringPool.getMaxStringPoolSize());
  }

  /**
   * If the list holds duplicates, the later index overwrites the earlier one, e.g. ["a","b","a"]
   * gives a→2 while size stays 3.
   */
  public static IndexedStringPool createIndexedPoolFromList(List<String> stringList, int maxDistinctValues) {
    Object2IntMap<String> stringToId = new Object2IntOpenHashMap(stringList.size());
    for (int i = 0; i < stringList.size(); i++) {
      stringToId.put(stringList.get(i), i);
    }
    return new InMemIndexedStringPool(stringList, stringToId, StringPoolPolicy.limitedPoolingPolicy(maxDistinctValues));
  }

  public static IndexedStringPool createIndexedPoolWithMaxSize(int maxDistinctValues) {
    return new InMemIndexedStringPool(StringPoolPolicy.limitedPoolingPolicy(maxDistinctValues));
  }

  @Override
  public synchronized int put(String string) {
    // A known string returns its existing id without asking the policy, so a full pool still
    // answers for strings it already holds.
    if (stringToId.containsKey(string)) {
      return stringToId.getInt(string);
    }
    // With the limited policy this refuses once size reaches the maximum, and the exception
    // carries that policy's message.
    if (!poolingPolicy.poolString(string, this)) {
      String errorMessage = poolingPolicy.getErrorMessage();
      throw new IllegalStateException(errorMessage);
    }
    // The new id is the current size, e.g. after three strings the next one gets id 3.
    int stringId = stringList.size();
    stringList.add(string);
    stringToId.put(string, stringId);
    return stringId;
  }

  @Override
  public String get(int stringId) {
    return stringList.get(stringId);
  }

  @Override
  public boolean contains(String string) {
    return stringToId.containsKey(string);
  }

  @Override
  public int size() {
    return stringList.size();
  }

  @Override
  public List<String> getStrings() {
    return Collections.unmodifiableList(stringList);
  }

  @Override
  public IndexedStringPool clone() {
    ArrayList<String> clonedStringList = new ArrayList<>(stringList);
    // The cast needs stringToId to be an Object2IntOpenHashMap, which the other constructors
    // create; a map given to the three-argument constructor must be one too. The policy object is
    // shared, not copied.
    Object2IntOpenHashMap<String> clonedStringToId = ((Object2IntOpenHashMap<String>) stringToId).clone();
    return new InMemIndexedStringPool(clonedStringList, clonedStringToId, poolingPolicy);
  }

  /**
   * Merges given string pool into this one. I.e. puts all strings into this pool and returns
   * a mapping from id of the given pool to ids in this pool after merging.
   *
   * @param other indexed in memory pool to merge
   * @return mapping from id in given other pool to id in this pool
   */
  public int[] merge(InMemIndexedStringPool other) {
    // The array is indexed by the other pool's id. If this pool holds ["x"] and other holds
    // ["y","x"], the result is [1,0]. A put refused by the policy throws partway through, and
    // strings added before that stay in this pool.
    int[] mapping = new int[other.size()];
    LOG.debug("Merging pool of size {} with pool of size {}", this.size(), other.size());
    for (int i = 0; i < other.stringList.size(); i++) {
      mapping[i] = put(other.stringList.get(i));
    }
    LOG.debug("Final size {}", this.size());
    return mapping;
  }

  @Override
  public StringPoolPolicy getPoolingPolicy() {
    return poolingPolicy;
  }

  @Override
  public long getSizeInBytes() {
    // Assumes 40 bytes per string plus one int for its id.
    int estStringSizeInBytes = 40;
    return size() * (estStringSizeInBytes + UnsafeUtils.SIZE_OF_Int);
  }
}
