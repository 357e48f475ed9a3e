package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * String property implementation that has memory consumption that does not depend
 * on the property size, as long as all objects have the same value for this property.
 * If at some point a second value is set to the property, the property falls back to
 * a plain array-based implementation.
 *
 */
public final class SingleValueStringProperty implements GmStringProperty {

  private static final Logger LOG = LoggerFactory.getLogger(SingleValueStringProperty.class);

  /**
   * Logical number of entries; the single value stands for every index in 0..size-1 until a
   * fallback exists.
   */
  private final long size;

  private String value;

  /**
   * Null while all entries share value; once set, every read and write is delegated here and value
   * is only used again after a full-range fill.
   */
  private PooledStringProperty fallback;

  /**
   * Initializes an empty single label property.
   *
   * @param size the pseudo size of the property
   * @param value the default value of the property
   */
  public SingleValueStringProperty(long size, String value) {
    LOG.debug("construct new SingleLabelProperty of pseudo size {}", size);
    this.size = size;
    this.value = value;
  }

  /**
   * @return the single value of this property.
   */
  public String getValue() {
    return value;
  }

  @Override
  public String GET(long index) {
    return get(index);
  }

  @Override
  public void SET(long index, String value) {
    set(index, value);
  }

  @Override
  public void fill(String value, long fromIndex, long toIndex) {
    // Both ends are checked, so an empty range (toIndex == fromIndex) still fails the second
    // check.
    checkBoundaries(fromIndex);
    checkBoundaries(toIndex - 1);
    // A full-range fill makes all entries equal again, so the fallback is closed and dropped and
    // memory use returns to a constant.
    if (fromIndex == 0 && toIndex == size) {
      this.value = value;
      if (fallback != null) {
        fallback.close();
      }
      fallback = null;
    } else if (useFallback()) {
      fallback.fill(value, fromIndex, toIndex);
    } else if (!this.value.equals(value)) {
      // After fallback() useFallback() is true, so the retry takes the delegating branch and
      // recurses only once.
      fallback(); // switch to the fallback, then retry on it
      fill(value, fromIndex, toIndex);
    }
  }

  @Override
  public long size() {
    return size;
  }

  @Override
  public void copy(long fromIndex, GmProperty<String> other, long toIndex, long length) {
    checkBoundaries(fromIndex);
    if (length == 0) {
      return;
    }
    // For length 3 from index 5 this checks index 7, the last one read; the target property checks
    // its own range.
    checkBoundaries(fromIndex + length - 1);

    if (useFallback()) {
      for (int i = 0; i < length; i++) {
        other.SET(i + toIndex, fallback.get(fromIndex + i));
      }
    } else {
      for (int i = 0; i < length; i++) {
        other.SET(i + toIndex, value);
      }
    }
  }

  @Override
  public PropertyType getType() {
    return PropertyType.STRING;
  }

  @Override
  public long getSizeInBytes() {
    if (useFallback()) {
      return fallback.getSizeInBytes();
    }
    // Constant estimate, independent of size, since only one reference is held.
    return size == 0 ? 0 : 32;
  }

  /**
   * Returns whether this property has switched to the fallback implementation
   * (see {@link SingleValueStringProperty#fallback()}).
   *
   * @return whether the property is currently using the fallback implementation
   */
  public boolean isUsingFallback() {
    return useFallback();
  }

  @Override
  public String get(long index) {
    checkBoundaries(index);
    if (useFallback()) {
      return fallback.get(index);
    }
    return value;
  }

  @Override
  public void set(long index, String value) {
    checkBoundaries(index);
    if (useFallback()) {
      fallback.set(index, value);
    } else if (!this.value.equals(value)) {
      // fallback() fills every index with the old value, so only the given index has to be written
      // on retry.
      fallback(); // the value will be correct afterwards (= the default value)
      set(index, value);
    }
  }

  @Override
  public void setAll(long dstFrom, GenericArray<String> src, long srcFrom, long numValues) {
    checkBoundaries(dstFrom);
    // With numValues 0 this checks dstFrom - 1, so an empty batch at index 0 throws.
    checkBoundaries(dstFrom + numValues - 1);
    if (useFallback()) {
      for (int i = 0; i < numValues; i++) {
        fallback.set(dstFrom + i, src.get(srcFrom + i));
      }
    } else {
      for (int i = 0; i < numValues; i++) {
        // Entries equal to the current value need no write; the first differing one switches to
        // the fallback and hands the rest of the range to the recursive call.
        if (!src.get(srcFrom + i).equals(value)) {
          fallback(); // the value will be correct afterwards (= the default value)
          // The recursive call writes the remaining entries through the fallback, but this loop
          // keeps running afterwards and compares later entries against the unchanged value again.
          setAll(dstFrom + i, src, srcFrom + i, numValues - i);
        }
      }
    }
  }

  @Override
  public void setAll(long dstFrom, Object[] src, int srcFrom, int numValues) {
    checkBoundaries(dstFrom);
    checkBoundaries(dstFrom + numValues - 1);
    if (useFallback()) {
      for (int i = 0; i < numValues; i++) {
        fallback.set(dstFrom + i, (String) src[srcFrom + i]);
      }
    } else {
      for (int i = 0; i < numValues; i++) {
        if (!src[srcFrom + i].equals(value)) {
          fallback(); // the value will be correct afterwards (= the default value)
          setAll(dstFrom + i, src, srcFrom + i, numValues - i);
        }
      }
    }
  }

  @Override
  public GmStringProperty clone() {
    // Once in fallback mode the clone is a plain pooled property, not a single-value wrapper.
    if (useFallback()) {
      return fallback.clone();
    }
    return new SingleValueStringProperty(size, value);
  }

  /**
   * Creates a full-sized array-based String property, using either
   * the single label defined here or the fallback property, depending on
   * the state.
   *
   * @return the converted property
   */
  public GmStringProperty toExpandedProperty() {
    GenericArray<String> array =
        DataStructureFactoryUtils.getDataStructureFactory().allocateGenericArray(size, String.class);
    if (useFallback()) {
      for (int i = 0; i < size(); i++) {
        array.set(i, fallback.get(i));
      }
    } else {
      ArrayUtils.fillSequential(array, value, 0, size);
    }
    return new StringProperty(array);
  }

  private void checkBoundaries(long index) {
    if (index < 0 || index >= size()) {
      throw new IndexOutOfBoundsException("Index: " + index + " Size: " + size());
    }
  }

  private boolean useFallback() {
    return fallback != null;
  }

  /**
   * Activates a fallback property, if not already active. In this case,
   * the new property is initialized with the default value.
   */
  private void fallback() {
    // fallback() is also reached from recursive retries; an existing fallback must not be
    // replaced, or the values already written to it would be lost.
    if (useFallback()) { // another writer has changed the value
      return;
    }
    LOG.debug("Falling back to array based implementation");
    fallback = new PooledStringProperty(size);
    // Seeds every index with the shared value so that reads stay unchanged after the switch.
    fallback.fill(value, 0, size);
  }

  @Override
  public void free() {
    if (useFallback()) {
      fallback.free();
    }
  }

  @Override
  public void close() {
    if (useFallback()) {
      fallback.close();
    }
  }

  @Override
  public boolean isAllocated() {
    if (useFallback()) {
      return fallback.isAllocated();
    }
    // Without a fallback there is no off-heap storage to lose, so the property counts as
    // allocated.
    return true;
  }

  @Override
  public void lock() {
    if (useFallback()) {
      fallback.lock();
    }
  }

  @Override
  public boolean tryLock() {
    if (useFallback()) {
      return fallback.tryLock();
    }
    // Nothing to lock in single-value mode, so the lock always succeeds.
    return true;
  }

  @Override
  public void unlock() {
    if (useFallback()) {
      fallback.unlock();
    }
  }
}
