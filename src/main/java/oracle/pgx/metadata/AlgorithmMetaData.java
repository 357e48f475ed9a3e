package oracle.pgx.metadata;

/**
 * The meta data of a compiled algorithm: its procedure name, return type and arguments.
 */
public interface AlgorithmMetaData {
}
