package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.ObjectLinkedOpenHashSet;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This abstraction is a wrapper around a set of sets of strings.
 * In contrast to {@link StringSetProperty} this representation
 * allows for updates to the elements of the set.
 *
 */
public class StringVariableSetProperty extends GmStringSetProperty {

  private static final Logger LOG = LoggerFactory.getLogger(StringVariableSetProperty.class);

  protected final GenericArray<Set> sets;

  /**
   * @param size Graph size or edge/vertex size
   */
  public StringVariableSetProperty(long size) {
    this.sets = DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(size, Set.class);
    for (long i = 0; i < this.sets.length(); ++i) {
      // Each entity starts with its own empty insertion-ordered set, so sets are never shared
      // between indices after construction.
      sets.set(i, new ObjectLinkedOpenHashSet<String>());
    }
  }

  protected StringVariableSetProperty(GenericArray<Set> sets) {
    this.sets = sets;
  }

  @Override
  public void add(long idx, String val) {
    this.sets.get(idx).add(val);
  }

  @Override
  public boolean contains(long idx, String val) {
    return this.sets.get(idx).contains(val);
  }

  @Override
  public long size(long idx) {
    return this.sets.get(idx).size();
  }

  @Override
  public boolean isEmpty(long idx) {
    return this.sets.get(idx).isEmpty();
  }

  @Override
  public long size() {
    return this.sets.length();
  }

  @Override
  public void free() {
    this.sets.free();
  }

  @Override
  public void close() {
    this.sets.close();
  }

  @Override
  public boolean isAllocated() {
    return this.sets.isAllocated();
  }

  @Override
  public StringVariableSetProperty clone() {
    return new StringVariableSetProperty(this.sets.clone());
  }

  /**
   * Estimates the memory occupied by this property, using a fixed amount of bytes per set.
   *
   * @return estimated memory occupied in bytes
   */
  @Override
  public long getSizeInBytes() {
    // Fixed estimate of 108 bytes per set, e.g. 1000 sets give 108000 bytes; the contents of the
    // sets are not counted.
    return this.sets.length() * 108;
  }

  @Override
  public void lock() {
    this.sets.lock();
  }

  @Override
  public boolean tryLock() {
    return this.sets.tryLock();
  }

  @Override
  public void unlock() {
    this.sets.unlock();
  }

  /**
   * Obtains the set of strings associated with a certain element described
   * by the idx parameter.
   *
   * @param idx element ID
   */
  @Override
  @SuppressWarnings("unchecked")
  public Set<String> GET(long idx) {
    // Returns the stored set itself, so changes to it are written through to this property.
    return ((Set<String>) this.sets.get(idx));
  }

  /**
   * Sets the set of strings associated with a certain element described
   * by the idx parameter.
   *
   * @param idx element ID
   * @param val the new set of strings for the element
   */
  @Override
  public void SET(long idx, Set<String> val) {
    // The given set is stored as is, not copied; later changes by the caller show up here.
    this.sets.set(idx, val);
  }

  /**
   * Converts this property into a frozen set property and closes this one.
   * The order of labels for the same entity is not guaranteed to be preserved.
   */
  @Override
  public GmStringSetProperty optimize() {
    // Choosing the target first lets the CSR variant be allocated with the exact total element
    // count.
    GmStringSetProperty ret = getInstance();

    for (long i = 0; i < size(); i++) {
      Set<String> set = this.sets.get(i);
      for (String str : set) {
        ret.add(i, str);
      }
    }
    // Entities are added in ascending index order, which the CSR layout requires before freezing.
    ret.freeze();
    // This property is closed after the copy, so it must not be used once optimize returns.
    this.close();
    return ret;
  }

  private GmStringSetProperty getInstance() {
    final Set<String> distinctLabels = Collections.newSetFromMap(new ConcurrentHashMap<>());
    Parallel.foreach(new ThreadPool.ForEachLong(this.sets.length()) {
      @Override
      public void doSegment(long from, long to) {
        for (long i = from; i < to; ++i) {
          // stop collecting once the bitmap representation is no longer preferred
          if (BitmapPooledStringSetProperty.preferBitmapOverCsr(StringVariableSetProperty.this.size(),
              distinctLabels.size())) {
            final Set<String> labelSet = sets.get(i);
            distinctLabels.addAll(labelSet);
          }
        }
      }
    });

    // Decision is made again on the final count, since threads may have added past the threshold.
    if (BitmapPooledStringSetProperty.preferBitmapOverCsr(size(), distinctLabels.size())) {
      return new BitmapPooledStringSetProperty(size(), genStringPool(distinctLabels));
    } else {
      return new CsrPooledStringSetProperty(size(), getElementsSize());
    }
  }

  private long getElementsSize() {
    long ret = 0;
    for (long i = 0; i < size(); i++) {
      ret += this.sets.get(i).size();
    }
    return ret;
  }

  private StringPool genStringPool(Set<String> distinctLabels) {
    final StringPool pool = StringPool.createPoolAllStringPool();
    distinctLabels.forEach(label -> pool.store(label));
    return pool;
  }
}
