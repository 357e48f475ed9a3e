package oracle.pgx.common.types;

/**
 * The kinds of vertex and edge collections.
 */
public enum CollectionType {
  SET,
  SEQUENCE,
  ORDER
}
