package oracle.pgx.runtime;

/**
 * A dictionary used in GmGraph to track instances of GmEdgeTable associated with that graph.
 *
 * <p>Speculatively, it could be used to track subsequences of vertex or edge tables.</p>
 */
public class GmEdgeTableDictionary extends EntityTableDictionary<GmEdgeTable> {
  /**
   * Construct an empty dictionary.
   */
  public GmEdgeTableDictionary() {
    super();
  }

  /**
   * Create an edge table dictionary from the given graph.
   *
   * @param graph The graph
   */
  public GmEdgeTableDictionary(GmGraph graph) {
    // Codes follow the order of graph.getEdgeTables().
    super(graph.getEdgeTables());
  }

  /**
   * Creates an edge table dictionary from another one.
   *
   * @param other The edge table dictionary to copy.
   */
  private GmEdgeTableDictionary(GmEdgeTableDictionary other) {
    super(other);
  }

  @Override
  public GmEdgeTableDictionary clone() {
    return new GmEdgeTableDictionary(this);
  }
}
