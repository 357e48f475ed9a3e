package oracle.pgx.config;

/**
 * Loading settings of a graph config.
 */
public final class GraphLoadingConfig {

  /** The loading fields. */
  public enum Field {
    /**
     * Unlike the other Field enums, these carry no default values.
     */
    CREATE_EDGE_ID_MAPPING,
    CREATE_VERTEX_ID_MAPPING,
    CREATE_VERTEX_ID_INDEX
  }
}
