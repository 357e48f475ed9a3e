package oracle.pgx.runtime;

import oracle.pgx.runtime.common.EdgeTable;
import oracle.pgx.runtime.common.VertexTable;

/**
 * Counts of the graph that query compilation uses to pick matchers and plans. A null label stands for
 * any label.
 */
public interface StatisticsStore {

    /**
     * Returns how many vertices of the table may have the label (an upper bound).
     */
    long getVertexLabelCount(VertexTable vertexTable, String vertexLabel);

    /**
     * Returns how many vertices of the table surely have the label (a lower bound).
     */
    long getVertexLabelCountLowerBound(VertexTable vertexTable, String vertexLabel);

    /**
     * Returns how many edges of the table may have the label (an upper bound).
     */
    long getEdgeLabelCount(EdgeTable edgeTable, String edgeLabel);

    /**
     * Returns how many edges of the table surely have the label (a lower bound).
     */
    long getEdgeLabelCountLowerBound(EdgeTable edgeTable, String edgeLabel);

    /**
     * Returns how many vertices of all tables may have the label.
     */
    long getVertexLabelCount(String vertexLabel);

    /**
     * Returns the number of vertices of all tables.
     */
    long getNumVertices();
}
