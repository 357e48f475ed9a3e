package oracle.pgx.common;

/**
 * The runtime type that algorithm metadata names for mutable date arguments.
 */
public final class MutableDate {
}
