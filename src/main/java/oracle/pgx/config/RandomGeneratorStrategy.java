package oracle.pgx.config;

/**
 * Kind of random numbers the runtime uses.
 */
public enum RandomGeneratorStrategy {
  NON_DETERMINISTIC,
  /**
   * RuntimeConfig defaults to NON_DETERMINISTIC; RANDOM_SEED has a default whichever strategy is
   * chosen.
   */
  DETERMINISTIC
}
