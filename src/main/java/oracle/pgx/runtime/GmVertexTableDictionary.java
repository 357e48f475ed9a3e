package oracle.pgx.runtime;

/**
 * Dictionary for {@link GmVertexTable} instances.
 *
 */
public class GmVertexTableDictionary extends EntityTableDictionary<GmVertexTable> {

  /** Creates a new empty {@link GmVertexTableDictionary}. */
  public GmVertexTableDictionary() {

  }

  /** Creates a new {@link GmVertexTableDictionary} from the vertex tables of the given graph. */
  public GmVertexTableDictionary(GmGraph graph) {
    // Fills the dictionary from the graph's vertex tables. The private constructor below serves
    // clone().
    super(graph.getVertexTables());
  }


  private GmVertexTableDictionary(GmVertexTableDictionary other) {
    super(other);
  }

  @Override
  public GmVertexTableDictionary clone() {
    return new GmVertexTableDictionary(this);
  }

}
