/*
 * Key for LabelHistogram describing a pattern of source vertex, edge and destination vertex, each
 * as an optional table and an optional label. equals and hashCode cover all six fields and treat
 * two nulls as equal, so an item built from labels alone matches only other items whose tables are
 * also null.
 */
package oracle.pgx.runtime.property.index;

import java.util.Objects;

import oracle.pgx.runtime.common.EdgeTable;
import oracle.pgx.runtime.common.VertexTable;

public class LabelHistogramItem {
    private final VertexTable sourceTable;
    private final String sourceLabel;
    private final EdgeTable edgeTable;
    private final String edgeLabel;
    private final VertexTable destinationTable;
    private final String destinationLabel;

    // convenience constructor if you only care about the labels
    public LabelHistogramItem(String srcLabel, String edgeLabel, String dstLabel) {
        // Leaves all three tables null.
        this(null, srcLabel, null, edgeLabel, null, dstLabel);
    }

    public LabelHistogramItem(
        VertexTable srcTable,
        String srcLabel,
        EdgeTable edgeTable,
        String edgeLabel,
        VertexTable dstTable,
        String dstLabel
    ) {
        this.sourceTable = srcTable;
        this.sourceLabel = srcLabel;
        this.edgeTable = edgeTable;
        this.edgeLabel = edgeLabel;
        this.destinationTable = dstTable;
        this.destinationLabel = dstLabel;
    }

    public VertexTable getSourceTable() {
        return sourceTable;
    }

    public String getSourceLabel() {
        return sourceLabel;
    }

    public EdgeTable getEdgeTable() {
        return edgeTable;
    }

    public String getEdgeLabel() {
        return edgeLabel;
    }

    public VertexTable getDestinationTable() {
        return destinationTable;
    }

    public String getDestinationLabel() {
        return destinationLabel;
    }

    @Override
    public String toString() {
        // Renders a pattern such as (:Person)-[:knows]->() for labels Person, knows and null.
        return "(" + toStringHelper(sourceLabel) + ")-[" + toStringHelper(edgeLabel) + "]->(" + toStringHelper(destinationLabel) + ")";
    }

    private String toStringHelper(String input) {
        // A null label prints nothing, leaving only the brackets.
        if (input == null) {
            return "";
        }

        return ":" + input;
    }

    @Override
    public int hashCode() {
        // Folds the six fields in order with multiplier 31, a null counting as 0, in line with the
        // fields and null handling of equals.
        int result = sourceTable != null ? sourceTable.hashCode() : 0;
        result = 31 * result + (sourceLabel != null ? sourceLabel.hashCode() : 0);
        result = 31 * result + (edgeTable != null ? edgeTable.hashCode() : 0);
        result = 31 * result + (edgeLabel != null ? edgeLabel.hashCode() : 0);
        result = 31 * result + (destinationTable != null ? destinationTable.hashCode() : 0);
        result = 31 * result + (destinationLabel != null ? destinationLabel.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object other) {
        // A null argument or any other type fails instanceof and yields false.
        if (other instanceof LabelHistogramItem) {
            LabelHistogramItem indexItem = (LabelHistogramItem) other;
            // Tables are compared with their own equals; Objects.equals treats two nulls as equal.
            return Objects.equals(sourceTable, indexItem.getSourceTable())
                    && Objects.equals(sourceLabel, indexItem.getSourceLabel())
                    && Objects.equals(edgeTable, indexItem.getEdgeTable())
                    && Objects.equals(edgeLabel, indexItem.getEdgeLabel())
                    && Objects.equals(destinationTable, indexItem.getDestinationTable())
                    && Objects.equals(destinationLabel, indexItem.getDestinationLabel());
        }

        return false;
    }
}
