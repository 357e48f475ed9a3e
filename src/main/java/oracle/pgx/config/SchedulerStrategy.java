package oracle.pgx.config;

/**
 * Scheduler used by the thread pool.
 */
public enum SchedulerStrategy {
  /**
   * Declaration order fixes each constant's ordinal(), so reordering the constants changes their
   * ordinals.
   */
  BASIC_SCHEDULER,
  ENTERPRISE_SCHEDULER
}
