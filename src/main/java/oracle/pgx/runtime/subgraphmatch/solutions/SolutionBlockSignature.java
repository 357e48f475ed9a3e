package oracle.pgx.runtime.subgraphmatch.solutions;

import java.util.List;
import java.util.Objects;

import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;

/**
 * Describes the vertex and edge tables of the columns stored in the node/edge solution records
 * of a solution block.
 */
public final class SolutionBlockSignature {

    /** Vertex tables as defined in the order of the columns from the node solutions */
    private List<GmVertexTable> vertexTableList;

    /** Edge tables as defined in the order of the columns from the edge solutions */
    private List<GmEdgeTable> edgeTableList;

    /**
     * Constructor.
     *
     * @param vertexTableList
     *  sub list of vertex tables used to report solutions
     * @param edgeTableList
     *  sub list of edge tables used to report solutions
     */
    public SolutionBlockSignature(List<GmVertexTable> vertexTableList, List<GmEdgeTable> edgeTableList) {
        // The lists are stored as given, not copied; changing them after the signature is used as
        // a map key would break lookups.
        this.vertexTableList = vertexTableList;
        this.edgeTableList = edgeTableList;
    }

    /**
     * Gets the vertex tables used to report solutions in the solution block associated to this signature.
     *
     * @return list of vertex tables
     */
    public List<GmVertexTable> getVertexTables() {
        return vertexTableList;
    }

    /**
     * Gets the edge tables used to report solutions in the solution block associated to this signature.
     *
     * @return list of edge tables
     */
    public List<GmEdgeTable> getEdgeTables() {
        return edgeTableList;
    }

  @Override
    public boolean equals(Object o) {
        if (this == o) {
          return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
          return false;
        }
        SolutionBlockSignature that = (SolutionBlockSignature) o;
        // Two signatures are equal when their vertex and edge tables are equal in the same order,
        // so blocks from different output sets with the same table layout are merged.
        return Objects.equals(vertexTableList, that.vertexTableList) &&
                Objects.equals(edgeTableList, that.edgeTableList);
    }

    @Override
    public int hashCode() {
        // Consistent with equals, so signatures can be used as hash keys for solution blocks.
        return Objects.hash(vertexTableList, edgeTableList);
    }
}
