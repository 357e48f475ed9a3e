/*
 * Holds the runtime settings in an enum map that is filled once, at construction, from the
 * caller's values or each Field's default. getInstance returns a shared instance that holds all
 * the defaults. Getters cast the stored object to the expected type. The int getters go through
 * Number, so an Integer, Long or Double given for an int field is narrowed with intValue.
 * areWeEnterprise combines the scheduler and allocator choices.
 */
package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Configuration of the runtime, read when the runtime is started. Values are kept by {@link Field};
 * a field not given takes its default.
 */
public final class RuntimeConfig {

  /** The runtime fields with their default values. */
  public enum Field {
    /**
     * Evaluated once when the enum class initializes, so the default is the processor count the
     * JVM reported at that moment, not at each read.
     */
    PARALLELISM(Runtime.getRuntime().availableProcessors()),
    SCHEDULER(SchedulerStrategy.BASIC_SCHEDULER),
    TASK_LENGTH(4096),
    SMALL_TASK_LENGTH(128),
    /**
     * A nested flags config built from an empty map, so every scheduler flag holds its own
     * default.
     */
    ENTERPRISE_SCHEDULER_FLAGS(new EnterpriseSchedulerFlagsConfig(Collections.emptyMap())),
    MEMORY_ALLOCATOR(MemoryAllocationStrategy.BASIC_ALLOCATOR),
    /** in megabytes. */
    MAX_OFF_HEAP_SIZE(Integer.MAX_VALUE),
    CHARACTER_SET("UTF-8"),
    USE_STRING_POOL(true),
    MAX_DISTINCT_STRINGS_PER_POOL(65536),
    /**
     * 1 << 30 is 1073741824.
     */
    LARGE_ARRAY_THRESHOLD(1 << 30),
    NUM_SPIN_LOCKS(1024),
    EXPLICIT_SPIN_LOCKS(true),
    RANDOM_GENERATOR_STRATEGY(RandomGeneratorStrategy.NON_DETERMINISTIC),
    RANDOM_SEED(-24466691093057031L),
    MS_BFS_FRONTIER_TYPE_STRATEGY(FrontierTypeStrategy.AUTO_GROW),
    DFS_THRESHOLD_LARGE(4096),
    BFS_THRESHOLD_SINGLE_THREADED(128),
    BFS_THRESHOLD_READ_BASED(1024),
    BFS_ITERATE_QUE_TASK_SIZE(128),
    BFS_THRESHOLD_PARENT_READ_BASED(0.05),
    CNI_STOP_RECURSION_DEFAULT(96),
    CNI_SMALL_DEFAULT(128),
    CNI_DIFF_FACTOR_DEFAULT(8),
    REVISIT_THRESHOLD(4096),
    PATTERN_MATCHING_SUPERNODE_CACHE_THRESHOLD(1000);

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  /**
   * Every field here is at its default. The map is written only in the constructor, so this shared
   * object never changes.
   */
  private static final RuntimeConfig DEFAULT_INSTANCE = new RuntimeConfig(Collections.emptyMap());

  private final Map<Field, Object> values = new EnumMap<>(Field.class);

  /**
   * Creates a runtime config from the given values; fields not given take their defaults.
   *
   * @param values the values by field
   */
  public RuntimeConfig(Map<Field, Object> values) {
    for (Field field : Field.values()) {
      this.values.put(field, values.containsKey(field) ? values.get(field) : field.getDefaultVal());
    }
  }

  /**
   * @return the runtime config holding the defaults
   */
  public static RuntimeConfig getInstance() {
    return DEFAULT_INSTANCE;
  }

  public Map<Field, Object> getValues() {
    return Collections.unmodifiableMap(values);
  }

  private int getInt(Field field) {
    // Reading through Number lets any numeric type be given, and intValue truncates. A Long
    // 4294967297 becomes 1, and a Double 2.9 becomes 2. A null value throws NullPointerException.
    return ((Number) values.get(field)).intValue();
  }

  /**
   * @return whether the enterprise scheduler or the enterprise allocator is used
   */
  public boolean areWeEnterprise() {
    // True if either choice is enterprise: the basic scheduler with the enterprise allocator still
    // gives true.
    return getScheduler() == SchedulerStrategy.ENTERPRISE_SCHEDULER
        || getMemoryAllocator() == MemoryAllocationStrategy.ENTERPRISE_ALLOCATOR;
  }

  public int getParallelism() {
    return getInt(Field.PARALLELISM);
  }

  public SchedulerStrategy getScheduler() {
    return (SchedulerStrategy) values.get(Field.SCHEDULER);
  }

  public int getTaskLength() {
    return getInt(Field.TASK_LENGTH);
  }

  public int getSmallTaskLength() {
    return getInt(Field.SMALL_TASK_LENGTH);
  }

  public EnterpriseSchedulerFlagsConfig getEnterpriseSchedulerFlags() {
    return (EnterpriseSchedulerFlagsConfig) values.get(Field.ENTERPRISE_SCHEDULER_FLAGS);
  }

  public MemoryAllocationStrategy getMemoryAllocator() {
    return (MemoryAllocationStrategy) values.get(Field.MEMORY_ALLOCATOR);
  }

  public Number getMaxOffHeapSize() {
    return (Number) values.get(Field.MAX_OFF_HEAP_SIZE);
  }

  public String getCharacterSet() {
    return (String) values.get(Field.CHARACTER_SET);
  }

  public boolean useStringPool() {
    // Unboxing a stored null throws NullPointerException, so a null given for this field fails on
    // read.
    return (Boolean) values.get(Field.USE_STRING_POOL);
  }

  public int getMaxDistinctStringsPerPool() {
    return getInt(Field.MAX_DISTINCT_STRINGS_PER_POOL);
  }

  public int getLargeArrayThreshold() {
    return getInt(Field.LARGE_ARRAY_THRESHOLD);
  }

  public int getNumSpinLocks() {
    return getInt(Field.NUM_SPIN_LOCKS);
  }

  public boolean isExplicitSpinLocks() {
    return (Boolean) values.get(Field.EXPLICIT_SPIN_LOCKS);
  }

  public RandomGeneratorStrategy getRandomGeneratorStrategy() {
    return (RandomGeneratorStrategy) values.get(Field.RANDOM_GENERATOR_STRATEGY);
  }

  public long getRandomSeed() {
    // Read as long through Number, so an Integer seed is widened.
    return ((Number) values.get(Field.RANDOM_SEED)).longValue();
  }

  public FrontierTypeStrategy getMsBfsFrontierTypeStrategy() {
    return (FrontierTypeStrategy) values.get(Field.MS_BFS_FRONTIER_TYPE_STRATEGY);
  }

  public int getDfsThresholdLarge() {
    return getInt(Field.DFS_THRESHOLD_LARGE);
  }

  public int getBfsThresholdSingleThreaded() {
    return getInt(Field.BFS_THRESHOLD_SINGLE_THREADED);
  }

  public int getBfsThresholdReadBased() {
    return getInt(Field.BFS_THRESHOLD_READ_BASED);
  }

  public int getBfsIterateQueTaskSize() {
    return getInt(Field.BFS_ITERATE_QUE_TASK_SIZE);
  }

  public double getBfsThresholdParentReadBased() {
    // A fraction read as double; an Integer 1 given here reads as 1.0.
    return ((Number) values.get(Field.BFS_THRESHOLD_PARENT_READ_BASED)).doubleValue();
  }

  public int getCniStopRecursionDefault() {
    return getInt(Field.CNI_STOP_RECURSION_DEFAULT);
  }

  public int getCniSmallDefault() {
    return getInt(Field.CNI_SMALL_DEFAULT);
  }

  public int getCniDiffFactorDefault() {
    return getInt(Field.CNI_DIFF_FACTOR_DEFAULT);
  }

  public Number getRevisitThreshold() {
    return (Number) values.get(Field.REVISIT_THRESHOLD);
  }

  public Integer getPatternMatchingSupernodeCacheThreshold() {
    // Read through getInt and boxed, so this never returns null; a stored null throws instead.
    return getInt(Field.PATTERN_MATCHING_SUPERNODE_CACHE_THRESHOLD);
  }
}
