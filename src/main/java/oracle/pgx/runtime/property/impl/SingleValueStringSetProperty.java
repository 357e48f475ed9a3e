/*
 * Stores one shared set of strings for every index in a fixed-size range until a write would make
 * some index differ. At that point it switches to a per-index StringVariableSetProperty, which
 * starts with every slot filled with the shared set. Each accessor first checks the bounds, then
 * either answers from the shared set or delegates to the fallback, so callers see the same
 * behaviour before and after the switch. A fill over the whole range drops the fallback and
 * returns to shared-set mode. Memory, locking and conversion to a CSR pooled property all follow
 * whichever mode is active.
 */
package oracle.pgx.runtime.property.impl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

import oracle.pgx.common.MutableLong;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String set property based on single set of values. If at some point a different set is set to the property, the property falls back to
 * a plain array-based implementation.
 *
 */
public final class SingleValueStringSetProperty extends GmStringSetProperty {

  private static final Logger LOG = LoggerFactory.getLogger(SingleValueStringSetProperty.class);

  /**
   * Number of indices this property covers; fixed at construction and used by every bounds check.
   */
  private final long size;

  /**
   * Shared set returned for every index while no fallback exists; it is held as given, not copied.
   */
  private Set<String> value;

  /**
   * Per-index sets once the shared value no longer fits; null means single-value mode, which is
   * exactly what isUsingFallback tests.
   */
  private StringVariableSetProperty fallback;

  /**
   * Initializes an empty single label property.
   *
   * @param size the pseudo size of the property
   * @param value the default set of values of the property
   */
  public SingleValueStringSetProperty(long size, Set<String> value) {
    LOG.debug("construct new SingleStringSetLabelProperty of pseudo size {}", size);
    this.size = size;
    this.value = value;
  }

  /**
   * Used by clone to rebuild an instance around an already existing fallback, without the
   * construction log message.
   */
  private SingleValueStringSetProperty(long size, Set<String> value, StringVariableSetProperty fallback) {
    this.size = size;
    this.value = value;
    this.fallback = fallback;
  }

  /**
   * @return the singular set of values for this property.
   */
  public Set<String> getValue() {
    return value;
  }

  @Override
  public void add(long idx, String val) {
    checkBoundaries(idx);
    if (isUsingFallback()) {
      fallback.add(idx, val);
    } else if (!value.contains(val)) {
      // A val already in the shared set needs no change. Otherwise fallback() sets the field
      // first, so the recursive call takes the fallback branch and ends there.
      fallback(); // switch to the fallback, then retry on it
      add(idx, val);
    }
  }

  @Override
  public boolean contains(long idx, String val) {
    checkBoundaries(idx);
    if (isUsingFallback()) {
      return fallback.contains(idx, val);
    }
    // In single mode the answer is the same for every idx, since all indices share one set.
    return value.contains(val);
  }

  @Override
  public long size(long idx) {
    checkBoundaries(idx);
    if (isUsingFallback()) {
      return fallback.size(idx);
    }
    return value.size();
  }

  @Override
  public boolean isEmpty(long idx) {
    checkBoundaries(idx);
    if (isUsingFallback()) {
      return fallback.isEmpty(idx);
    }
    return value.isEmpty();
  }

  @Override
  public Set<String> GET(long index) {
    checkBoundaries(index);
    if (isUsingFallback()) {
      return fallback.GET(index);
    }
    // Returns the shared set object itself, so every index yields the same instance in
    // single-value mode.
    return value;
  }

  @Override
  public void SET(long index, Set<String> val) {
    checkBoundaries(index);
    if (isUsingFallback()) {
      fallback.SET(index, val);
    } else if (!value.equals(val)) {
      // An equal set needs no write. A different set triggers the switch, and the recursion then
      // changes only this index in the fallback.
      fallback(); // the value will be correct afterwards (= the default value)
      SET(index, val);
    }
  }

  @Override
  public void fill(Set<String> val, long fromIndex, long toIndex) {
    checkBoundaries(fromIndex);
    // toIndex is exclusive, so the last index written, toIndex - 1, is the one that must be in
    // range.
    checkBoundaries(toIndex - 1);
    // Only a fill of the full range can return to single mode. For example, with size 10, fill(s,
    // 0, 10) replaces the shared set and closes any fallback, while fill(s, 0, 9) switches to the
    // fallback unless s equals the shared set.
    if (fromIndex == 0 && toIndex == size) {
      value = val;
      if (fallback != null) {
        fallback.close();
      }
      fallback = null;
    } else if (isUsingFallback()) {
      fallback.fill(val, fromIndex, toIndex);
    } else if (!value.equals(val)) {
      fallback(); // switch to the fallback, then retry on it
      fill(val, fromIndex, toIndex);
    }
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public void copy(long fromIndex, GmProperty<Set<String>> other, long otherFromIndex, long length) {
    checkBoundaries(fromIndex);
    // Returning here skips the end check, which for a zero length would test one before fromIndex.
    if (length == 0) {
      return;
    }
    checkBoundaries(fromIndex + length - 1);
    // Goes through GET so it works in either mode; in single mode every target slot receives the
    // same shared set object.
    for (int i = 0; i < length; i++) {
      other.SET(i + otherFromIndex, GET(fromIndex + i));
    }
  }

  @Override
  public long getSizeInBytes() {
    if (isUsingFallback()) {
      return fallback.getSizeInBytes();
    }
    // Without a fallback the estimate is a fixed 32 bytes for any non-zero size, however many
    // indices there are.
    return size == 0 ? 0 : 32;
  }

  @Override
  public SingleValueStringSetProperty clone() {
    // Copies the shared set into a new HashSet so the clone holds its own set object, and clones
    // any fallback.
    Set<String> newValue = value != null ? new HashSet<>(value) : null;
    StringVariableSetProperty newFallback = fallback != null ? fallback.clone() : null;
    return new SingleValueStringSetProperty(size, newValue, newFallback);
  }

  private long sumOfCardinalities() {
    long numEntities = size();
    if (!isUsingFallback()) {
      // Every index holds the same set, so the total is a product; for example, 1000 entities with
      // a 3-element set give 3000.
      return numEntities * value.size();
    } else {
      AtomicLong sumOfCardinalities = new AtomicLong(0L);
      // Each thread sums set sizes in its own MutableLong and adds that total to the AtomicLong
      // once in threadEnd, so the shared counter is updated once per thread instead of once per
      // index.
      Parallel.foreach(new ThreadPool.ForEachLongWithState<MutableLong>(numEntities) {
        @Override
        public MutableLong threadInit() {
          return new MutableLong(0L);
        }

        @Override
        public void doSegment(long from, long to, MutableLong currentCount) throws InterruptedException {
          long count = currentCount.get();
          for (long i = from; i < to; ++i) {
            count += fallback.size(i);
          }
          currentCount.set(count);
        }

        @Override
        public void threadEnd(MutableLong currentCount) {
          sumOfCardinalities.addAndGet(currentCount.get());
        }
      });
      return sumOfCardinalities.get();
    }
  }

  /**
   * Converts the property to a CsrPooledStringSetProperty.
   */
  public CsrPooledStringSetProperty toCsrPooledStringSetProperty() {
    long numEntities = size();
    // The total number of strings over all indices is passed to the CSR constructor together with
    // the entity count.
    long sumOfCardinalities = sumOfCardinalities();
    CsrPooledStringSetProperty csrProperty = new CsrPooledStringSetProperty(numEntities, sumOfCardinalities);
    if (isUsingFallback()) {
      for (long i = 0; i < numEntities; ++i) {
        Set<String> values = fallback.GET(i);
        for (String label : values) {
          csrProperty.add(i, label);
        }
      }
    } else {
      for (long i = 0; i < numEntities; ++i) {
        for (String label : value) {
          csrProperty.add(i, label);
        }
      }
    }
    // Freezes only after every index has been visited in ascending order and all its strings
    // added.
    csrProperty.freeze();
    return csrProperty;
  }

  private void checkBoundaries(long index) {
    // Valid indices are 0 to size - 1; with size 0, every index throws.
    if (index < 0 || index >= size()) {
      throw new IndexOutOfBoundsException("Index: " + index + " Size: " + size());
    }
  }

  /**
   * @return whether the property is currently using the fallback implementation
   */
  public boolean isUsingFallback() {
    return fallback != null;
  }

  /**
   * Activates a fallback property, if not already active. In this case,
   * the new property is initialized with the default value.
   */
  private void fallback() {
    // Returns when already active, so existing per-index sets are not overwritten by the shared
    // set.
    if (isUsingFallback()) { // another writer has changed the value
      return;
    }
    LOG.debug("Falling back to array based implementation");
    fallback = new StringVariableSetProperty(size);
    // Every slot starts with the shared set, so untouched indices read the same value as before
    // the switch.
    fallback.fill(value, 0, size);
  }

  @Override
  public void free() {
    if (isUsingFallback()) {
      fallback.free();
    }
  }

  @Override
  public void close() {
    if (isUsingFallback()) {
      fallback.close();
    }
  }

  @Override
  public boolean isAllocated() {
    // Without a fallback there is nothing allocated to report on, so the result is true.
    return !isUsingFallback() || fallback.isAllocated();
  }

  @Override
  public void lock() {
    if (isUsingFallback()) {
      fallback.lock();
    }
  }

  @Override
  public boolean tryLock() {
    // Single mode has nothing to lock, so the attempt succeeds.
    return !isUsingFallback() || fallback.tryLock();
  }

  @Override
  public void unlock() {
    if (isUsingFallback()) {
      fallback.unlock();
    }
  }
}
