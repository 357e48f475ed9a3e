package oracle.pgx.config;

/**
 * Semantic of pattern matching queries.
 */
public enum PatternMatchingSemantic {
  HOMOMORPHISM,
  ISOMORPHISM
}
