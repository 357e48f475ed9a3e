package oracle.pgx.common;

/**
 * The runtime type that algorithm metadata names for mutable string arguments.
 */
public final class MutableString {
}
