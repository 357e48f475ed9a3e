package oracle.pgx.common.types;

/**
 * The kinds of changes of a change set.
 */
public enum ChangeType {
  ADD,
  REMOVE,
  MODIFY
}
