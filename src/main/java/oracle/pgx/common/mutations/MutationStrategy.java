package oracle.pgx.common.mutations;

import java.util.Collection;
import java.util.Map;

/**
 * The options of a graph mutation (simplify, transpose, undirect, ...).
 */
public class MutationStrategy {

  private final Collection<String> vertexPropertiesToKeep;
  private final Collection<String> edgePropertiesToKeep;
  /**
   * When true the graph itself is mutated; CloneStrategy always passes false.
   */
  private final boolean inPlace;
  private final boolean noTrivialVertices;
  private final EdgeStrategy edgeStrategy;
  private final boolean edgeLabelRemoved;
  private final Map<String, String> edgeLabelMapping;

  /**
   * @param vertexPropertiesToKeep names of the vertex properties the result keeps, null for all
   * @param edgePropertiesToKeep names of the edge properties the result keeps, null for all
   * @param inPlace whether the graph itself is mutated instead of a copy
   * @param newGraphName name of the resulting graph; not kept, as the runtime does not read it
   * @param noTrivialVertices whether vertices without edges are removed
   * @param edgeStrategy how multiple edges and self edges are handled
   */
  public MutationStrategy(Collection<String> vertexPropertiesToKeep, Collection<String> edgePropertiesToKeep,
      boolean inPlace, String newGraphName, boolean noTrivialVertices, EdgeStrategy edgeStrategy) {
    // By default edge labels are kept and not remapped. newGraphName is dropped here as well.
    this(vertexPropertiesToKeep, edgePropertiesToKeep, inPlace, newGraphName, noTrivialVertices, edgeStrategy, false,
        null);
  }

  /**
   * Like the constructor above; besides, the edge labels are dropped if {@code edgeLabelRemoved}, and replaced by
   * their values in {@code edgeLabelMapping} if it is not null.
   */
  public MutationStrategy(Collection<String> vertexPropertiesToKeep, Collection<String> edgePropertiesToKeep,
      boolean inPlace, String newGraphName, boolean noTrivialVertices, EdgeStrategy edgeStrategy,
      boolean edgeLabelRemoved, Map<String, String> edgeLabelMapping) {
    // The collections and the mapping are stored as passed, not copied.
    this.vertexPropertiesToKeep = vertexPropertiesToKeep;
    this.edgePropertiesToKeep = edgePropertiesToKeep;
    this.inPlace = inPlace;
    this.noTrivialVertices = noTrivialVertices;
    this.edgeStrategy = edgeStrategy;
    this.edgeLabelRemoved = edgeLabelRemoved;
    this.edgeLabelMapping = edgeLabelMapping;
  }

  public EdgeStrategy getEdgeStrategy() {
    return edgeStrategy;
  }

  public boolean isNoMultiEdges() {
    // A null edge strategy counts as keeping multiple edges.
    return edgeStrategy != null && edgeStrategy.isNoMultiEdges();
  }

  public boolean isNoSelfEdges() {
    // In the same way, a null edge strategy keeps self edges.
    return edgeStrategy != null && edgeStrategy.isNoSelfEdges();
  }

  public boolean isNoTrivialVertices() {
    return noTrivialVertices;
  }

  public boolean isInPlace() {
    return inPlace;
  }

  /**
   * @return whether the result drops some of the vertex or edge properties
   */
  public boolean isRemovingProperties() {
    // Any non-null collection counts, even one that lists every property.
    return vertexPropertiesToKeep != null || edgePropertiesToKeep != null;
  }

  public boolean isEdgeLabelRemoved() {
    return edgeLabelRemoved;
  }

  public boolean isEdgeLabelMapping() {
    // An empty mapping still returns true; only null means there is no mapping.
    return edgeLabelMapping != null;
  }

  /**
   * @return the new label of each old edge label
   */
  public Map<String, String> getEdgeLabelMapping() {
    // May be null, so check isEdgeLabelMapping first.
    return edgeLabelMapping;
  }
}
