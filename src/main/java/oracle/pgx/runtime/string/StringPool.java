/*
 * Deduplicates strings by mapping each pooled string to one canonical instance in a
 * ConcurrentHashMap, so equal strings returned by store share one object. A policy decides on each
 * call whether a string may enter; when it refuses, store returns the input unchanged instead of
 * failing. Static settings, taken from the RuntimeConfig defaults or set through init, control
 * createStringPoolIfActivated and the size limit that other pools read. The global instance uses
 * the pool-all policy, so these settings do not limit it.
 */
package oracle.pgx.runtime.string;

import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import javax.inject.Inject;

import oracle.pgx.config.RuntimeConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple string pool.
 */

public class StringPool implements Cloneable, GenericStringPool<String> {
  private static final Logger LOG = LoggerFactory.getLogger(StringPool.class);

  private static final StringPool INSTANCE = createPoolAllStringPool();

  private static boolean isStringPoolingActivated = (Boolean) RuntimeConfig.Field.USE_STRING_POOL.getDefaultVal();

  private static int maxStringPoolSize = (Integer) RuntimeConfig.Field.MAX_DISTINCT_STRINGS_PER_POOL.getDefaultVal();

  private StringPoolPolicy policy;

  /**
   * Call this before createStringPoolIfActivated or getMaxStringPoolSize for the configured values
   * to take effect; until then both use the config defaults.
   */
  @Inject
  public static void init(RuntimeConfig runtimeConfig) {
    isStringPoolingActivated = runtimeConfig.useStringPool();
    maxStringPoolSize = runtimeConfig.getMaxDistinctStringsPerPool();
  }

  public static Optional<StringPool> createStringPoolIfActivated() {
    return isStringPoolingActivated ? Optional.of(createLimitedStringPool(maxStringPoolSize)) : Optional.empty();
  }

  public static int getMaxStringPoolSize() {
    return maxStringPoolSize;
  }

  /**
   * Key and value are equal strings; the value is the first instance that was stored.
   */
  private final Map<String, String> pool = new ConcurrentHashMap<>();


  private StringPool(StringPoolPolicy policy) {
    LOG.debug("Creating new String pool with policy: " + policy.getClass().getSimpleName());
    this.policy = policy;
  }

  /**
   * Returns the global, shared string pool of this runtime session.
   * @return global string pool
   */
  public static StringPool getGlobalStringPool() {
    return INSTANCE;
  }

  public static StringPool createStringPool(StringPoolPolicy policy) {
    return new StringPool(policy);
  }

  public static StringPool createLimitedStringPool(long size) {
    return new StringPool(StringPoolPolicy.limitedPoolingPolicy(size));
  }

  public static StringPool createPoolAllStringPool() {
    return new StringPool(StringPoolPolicy.poolAllPolicy());
  }

  public void changePolicy(StringPoolPolicy policy) {
    if (policy == null) {
      throw new IllegalArgumentException("policy must not be null");
    }
    this.policy = policy;
  }

  @Override
  public String store(String string) {
    // Null skips the pool. The policy is asked even for strings already pooled, so with a limited
    // policy a full pool returns the caller's instance rather than the canonical one.
    if (string != null && policy.poolString(string, this)) {
      String pooled = pool.get(string);
      if (pooled == null) {
        pool.put(string, string);
        pooled = string;
      }
      return pooled;
    }
    return string;
  }

  @Override
  public int size() {
    return pool.size();
  }

  @Override
  public String get(String val) {
    // Returns the canonical instance, or null if the string was never pooled.
    return val == null ? null : pool.get(val);
  }

  @Override
  public boolean contains(String string) {
    return pool.containsKey(string);
  }

  @Override
  public Iterator<String> iterator() {
    return pool.values().iterator();
  }

  /**
   * Strings are re-stored under the new policy, so a limited policy keeps only as many as its
   * limit, e.g. a limit of 2 and 3 pooled strings leaves 2, chosen by iteration order.
   */
  public StringPool clone(StringPoolPolicy policy) {
    StringPool cloned = new StringPool(policy);
    Iterator<String> iterator = iterator();
    while (iterator.hasNext()) {
      String string = iterator.next();
      cloned.store(string);
    }
    return cloned;
  }

  @Override
  public StringPool clone() {
    return clone(policy);
  }

  @Override
  public StringPoolPolicy getPoolingPolicy() {
    return policy;
  }

  /**
   * Does not use this pool's state; the result uses the pool-all policy, so it keeps every
   * non-null string from the source.
   */
  public StringPool createFromGenericStringPool(GenericStringPool<?> pool) {
    StringPool strings = createPoolAllStringPool();
    pool.forEach(strings::store);
    return strings;
  }

  @Override
  public long getSizeInBytes() {
    // With 1000 pooled strings the estimate is 40000 bytes.
    int sizeOfHashEntries = 40; // estimated bytes per map entry
    return (long) size() * sizeOfHashEntries;
  }
}
