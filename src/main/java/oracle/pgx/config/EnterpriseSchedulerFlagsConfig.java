/*
 * Holds the enterprise scheduler flags in an enum map that is filled once, at construction. Each
 * Field gets the caller's value when the caller's map has that key, and otherwise the Field's
 * default. The getters read that map by casting. The two flags with a primitive boolean getter
 * turn null into false, while the others hand null back so callers can tell a flag that is not
 * set. Outside code sees the map only through a read-only view.
 */
package oracle.pgx.config;

import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Flags of the enterprise scheduler. A flag whose value is null is not set and leaves the
 * scheduler's own value in place.
 */
public final class EnterpriseSchedulerFlagsConfig {

  /** The flags with their default values. */
  public enum Field {
    LOG_TO_STDERR(false),
    USE_OPENMP_THREAD_POOL(false),
    SHOW_LOGGING(null),
    SHOW_WARNINGS(null),
    SHOW_ENVIRONMENT(null),
    SHOW_PROFILING(false),
    SHOW_ALLOCATIONS(null),
    SHOW_SCHEDULER_STATE(null),
    SHOW_DEBUG(null),
    OVERRIDE_CORES_PER_SOCKET(null),
    OVERRIDE_MEMORY_PLACEMENT(null),
    MARK_LOOP_FOR_PROFILING(null),
    SELECT_PERFORMANCE_COUNTERS(null),
    SELECT_REGION_PERFORMANCE_COUNTERS(null),
    SELECT_PERFORMANCE_COUNTERS_LIBRARY(null),
    SELECT_PERFORMANCE_COUNTERS_PCM_SHOW_CODES(null),
    SELECT_PERFORMANCE_COUNTERS_JOB_REGIONS(null),
    SELECT_PERFORMANCE_COUNTERS_SHOW_STATS(null),
    SHOW_DETERMINISTIC_OUTPUT(null),
    FIX_THREADS_USED_FROM_MAIN(null),
    ENABLE_DEBUG_SIGNAL(null),
    SPIN_ON_EXIT(null);

    private final Object defaultVal;

    Field(Object defaultVal) {
      this.defaultVal = defaultVal;
    }

    public Object getDefaultVal() {
      return defaultVal;
    }
  }

  private final Map<Field, Object> values = new EnumMap<>(Field.class);

  /**
   * Creates the flags from the given values; fields not given take their defaults.
   *
   * @param values the values by field
   */
  public EnterpriseSchedulerFlagsConfig(Map<Field, Object> values) {
    // Looping over all Field constants, not over the caller's map, puts a key for every field, so
    // a later read never misses. A key given with a null value counts as given and stays null
    // instead of taking the default: {SHOW_PROFILING=null} yields null, not false.
    for (Field field : Field.values()) {
      this.values.put(field, values.containsKey(field) ? values.get(field) : field.getDefaultVal());
    }
  }

  public Map<Field, Object> getValues() {
    // The view reads the live map, but callers cannot change any flag through it.
    return Collections.unmodifiableMap(values);
  }

  private Boolean getBoolean(Field field) {
    // A non-Boolean value given for a flag fails here with ClassCastException; null passes
    // through.
    return (Boolean) values.get(field);
  }

  private String getString(Field field) {
    return (String) values.get(field);
  }

  public boolean isLogToStderr() {
    // Boolean.TRUE.equals maps both null and false to false, so this getter never returns null.
    return Boolean.TRUE.equals(getBoolean(Field.LOG_TO_STDERR));
  }

  public boolean useOpenmpThreadPool() {
    return Boolean.TRUE.equals(getBoolean(Field.USE_OPENMP_THREAD_POOL));
  }

  public Boolean isShowLogging() {
    return getBoolean(Field.SHOW_LOGGING);
  }

  public Boolean isShowWarnings() {
    return getBoolean(Field.SHOW_WARNINGS);
  }

  public Boolean isShowEnvironment() {
    return getBoolean(Field.SHOW_ENVIRONMENT);
  }

  public Boolean isShowProfiling() {
    return getBoolean(Field.SHOW_PROFILING);
  }

  public Boolean isShowAllocations() {
    return getBoolean(Field.SHOW_ALLOCATIONS);
  }

  public Boolean isShowSchedulerState() {
    return getBoolean(Field.SHOW_SCHEDULER_STATE);
  }

  public Boolean isShowDebug() {
    return getBoolean(Field.SHOW_DEBUG);
  }

  public Integer getOverrideCoresPerSocket() {
    // The stored object is cast as given, so the caller must have put an Integer; a Long or
    // another Number fails the cast.
    return (Integer) values.get(Field.OVERRIDE_CORES_PER_SOCKET);
  }

  public Boolean isOverrideMemoryPlacement() {
    return getBoolean(Field.OVERRIDE_MEMORY_PLACEMENT);
  }

  public String getMarkLoopForProfiling() {
    return getString(Field.MARK_LOOP_FOR_PROFILING);
  }

  public String getSelectPerformanceCounters() {
    return getString(Field.SELECT_PERFORMANCE_COUNTERS);
  }

  public String getSelectRegionPerformanceCounters() {
    return getString(Field.SELECT_REGION_PERFORMANCE_COUNTERS);
  }

  public String getSelectPerformanceCountersLibrary() {
    return getString(Field.SELECT_PERFORMANCE_COUNTERS_LIBRARY);
  }

  public Boolean getSelectPerformanceCountersPcmShowCodes() {
    return getBoolean(Field.SELECT_PERFORMANCE_COUNTERS_PCM_SHOW_CODES);
  }

  public Boolean getSelectPerformanceCountersJobRegions() {
    return getBoolean(Field.SELECT_PERFORMANCE_COUNTERS_JOB_REGIONS);
  }

  public Boolean getSelectPerformanceCountersShowStats() {
    return getBoolean(Field.SELECT_PERFORMANCE_COUNTERS_SHOW_STATS);
  }

  public Boolean isShowDeterministicOutput() {
    return getBoolean(Field.SHOW_DETERMINISTIC_OUTPUT);
  }

  public Boolean isFixThreadsUsedFromMain() {
    return getBoolean(Field.FIX_THREADS_USED_FROM_MAIN);
  }

  public Boolean isEnableDebugSignal() {
    return getBoolean(Field.ENABLE_DEBUG_SIGNAL);
  }

  public Boolean isSpinOnExit() {
    return getBoolean(Field.SPIN_ON_EXIT);
  }
}
