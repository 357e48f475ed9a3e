package oracle.pgx.runtime.common;

/**
 * A table of edges.
 */
public interface EdgeTable extends EntityTable {
}
