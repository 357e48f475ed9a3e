package oracle.pgx.runtime.common;

/**
 * A table of vertices.
 */
public interface VertexTable extends EntityTable {
}
