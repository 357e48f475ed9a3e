/*
 * Answers cardinality questions asked while compiling a graph query. It reads counts directly from
 * the tables, label indexes and label histogram held by the subgraph match context, with no
 * precomputed statistics. Each per-table method returns a count for one vertex or edge table, and
 * each label-only overload adds up its per-table form over every table in the context through
 * sumOverCollection. Vertex label counts come from the vertex label index, while edge label and
 * pattern counts come from the shared label histogram. When the label or the index/histogram is
 * absent, exact counts fall back to whole-table sizes and lower bounds fall back to 0.
 * Selectivity, degree and average-degree estimates are computed from these counts.
 */
package oracle.pgx.runtime.querycomp;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.ToLongFunction;

import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.Expansion;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.QueryCompUtil;
import oracle.pgx.runtime.StatisticsStore;
import oracle.pgx.runtime.common.EdgeTable;
import oracle.pgx.runtime.common.VertexTable;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.property.index.LabelHistogram;
import oracle.pgx.runtime.property.index.LabelHistogramItem;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.util.collections.lists.BigLongList;

/**
 * On-the-fly statistics store used during query compilation.
 */
public class StatisticsStoreImpl implements StatisticsStore {

    /**
     * Holds every table, label index and histogram queried here; no count is cached, so each call
     * reflects the context's current state.
     */
    private final SubgraphMatchContext subgraphMatchContext;

    public StatisticsStoreImpl(SubgraphMatchContext subgraphMatchContext) {
        this.subgraphMatchContext = subgraphMatchContext;
    }

    @Override
    public long getVertexLabelCount(VertexTable vertexTable, String vertexLabel) {
        // The cast requires a GmVertexTable; any other VertexTable implementation fails here with
        // ClassCastException.
        GmVertexTable gmVertexTable = (GmVertexTable) vertexTable;
        GmLabelIndex vertexLabelIndex = subgraphMatchContext.getVertexLabelIndex(gmVertexTable);
        // Without a label or an index the count cannot be narrowed, so the whole table size is
        // returned: a table of 500 vertices yields 500 for any label.
        if (vertexLabel == null || vertexLabelIndex == null) {
            return getNumVertices(vertexTable);
        }

        BigLongList nodes = vertexLabelIndex.search(vertexLabel);
        // A label absent from the index comes back as null and is counted as 0 vertices.
        return nodes == null ? 0 : nodes.size();
    }

    public long getVertexLabelCount(String vertexLabel) {
        // Tables without an index contribute their full size: tables of 100 (indexed, 30 labeled)
        // and 50 (unindexed) give 30 + 50 = 80.
        return sumOverCollection(subgraphMatchContext.getVertexTables().values(), vertexTable -> getVertexLabelCount(vertexTable, vertexLabel));
    }

    /**
     * Returns the number of vertices with the given label, or 0 if no label
     * or no label index is available.
     */
    @Override
    public long getVertexLabelCountLowerBound(VertexTable vertexTable, String vertexLabel) {
        GmVertexTable gmVertexTable = (GmVertexTable) vertexTable;
        GmLabelIndex vertexLabelIndex = subgraphMatchContext.getVertexLabelIndex(gmVertexTable);
        // Unlike getVertexLabelCount, the unknown case contributes 0, so the sum over tables never
        // exceeds the real number of labeled vertices.
        if (vertexLabel == null || vertexLabelIndex == null) {
            return 0;
        }

        BigLongList nodes = vertexLabelIndex.search(vertexLabel);
        return nodes == null ? 0 : nodes.size();
    }

    public long getVertexLabelCountLowerBound(String vertexLabel) {
        return sumOverCollection(subgraphMatchContext.getVertexTables().values(), vertexTable -> getVertexLabelCountLowerBound(vertexTable, vertexLabel));
    }

    /**
     * Returns the count of edges with a particular edge label.
     * If no label or no label histogram is available, all edges of the table are counted.
     */
    @Override
    public long getEdgeLabelCount(EdgeTable edgeTable, String edgeLabel) {
        // One histogram serves all edge tables, so the query item carries this edge table to
        // restrict the count to it.
        LabelHistogram labelHistogram = subgraphMatchContext.getLabelHistogram();
        if (edgeLabel == null || labelHistogram == null) {
            return getNumEdges(edgeTable);
        }

        // fill other values as null because it should not affect the count filtered by edge label
        return labelHistogram.getCount(new LabelHistogramItem(null, null, edgeTable, edgeLabel, null, null));
    }


    public long getEdgeLabelCount(String edgeLabel) {
        // Tables counted without a histogram add their full edge count to the sum.
        return sumOverCollection(subgraphMatchContext.getEdgeTables().values(), edgeTable -> getEdgeLabelCount(edgeTable, edgeLabel));
    }

    @Override
    public long getEdgeLabelCountLowerBound(EdgeTable edgeTable, String edgeLabel) {
        LabelHistogram labelHistogram = subgraphMatchContext.getLabelHistogram();
        if (edgeLabel == null || labelHistogram == null) {
            // Returns 0 rather than the table size so that the per-table sum stays a minimum.
            return 0;
        }

        // fill other values as null because it should not affect the count filtered by edge label
        return labelHistogram.getCount(new LabelHistogramItem(null, null, edgeTable, edgeLabel, null, null));
    }

    public long getEdgeLabelCountLowerBound(String edgeLabel) {
        return sumOverCollection(subgraphMatchContext.getEdgeTables().values(), edgeTable -> getEdgeLabelCountLowerBound(edgeTable, edgeLabel));
    }

    /**
     * Returns the selectivity of the subset of the filter expression that we can model
     */
    public double getFilterSelectivity(QueryExpression queryExpression) {
        // Only two shapes are modelled: OR adds the selectivities of both sides, and a label-test
        // call with a string constant label becomes the fraction of all vertices carrying that
        // label; everything else gets 0.01.
        switch (queryExpression.getExpType()) {
            case OR: {
                QueryExpression.LogicalExpression.Or logicalOrExpression = (QueryExpression.LogicalExpression.Or) queryExpression;
                // Worked example: label A on 200 of 1000 vertices (0.2) OR an unmodelled predicate
                // (0.01) gives 0.21.
                return getFilterSelectivity(logicalOrExpression.getExp1()) + getFilterSelectivity(logicalOrExpression.getExp2());
            }

            case FUNCTION_CALL:
                QueryExpression.FunctionCall functionCall = (QueryExpression.FunctionCall) queryExpression;
                if (QueryCompUtil.isHasLabelFunction(functionCall)) {
                    List<QueryExpression> args = functionCall.getArgs();
                    // Only the second argument is read as the label; another arity or a non-string
                    // label falls through to the default.
                    if (args.size() == 2
                            && args.get(1).getExpType() == QueryExpression.ExpressionType.STRING) {
                        // Numerator and denominator are both summed over every vertex table, so
                        // the label count is taken across the whole context.
                        return (double) getVertexLabelCount(
                                (String) ((QueryExpression.Constant.ConstString) args.get(1)).getValue()) / getNumVertices();
                    }
                }
                // Leaves the switch so the call gets the default selectivity below.
                break;
        }

        // TODO: add support for pushing down other types of predicate

        // default selectivity for predicates that are not modelled
        return 0.01;
    }

    public long getNumVertices(VertexTable vertexTable) {
        return vertexTable.numElements();
    }

    public long getNumVertices() {
        return sumOverCollection(subgraphMatchContext.getVertexTables().values(), this::getNumVertices);
    }

    public long getNumEdges(EdgeTable edgeTable) {
        return edgeTable.numElements();
    }

    public long getNumEdges() {
        return sumOverCollection(subgraphMatchContext.getEdgeTables().values(), this::getNumEdges);
    }

    public double getDegree(QueryExpression.Constant edgeLabel, QueryExpression.Constant vertexlabel) {
        // With a vertex label the result is the share of the graph's vertices carrying it (50 of
        // 200 gives 0.25), and the edge label is ignored; this branch runs before the empty-graph
        // check.
        if (vertexlabel != null) {
            return ((double) getVertexLabelCount((String) vertexlabel.getValue())) / subgraphMatchContext.getGraph().numVertices();
        }
        // Guards the divisions below against a context with no vertices.
        if (getNumVertices() == 0) {
            return 0.0;
        }

        if (edgeLabel != null) {
            // An edge label halves the average: 1000 edges over 100 vertices gives 5.0 instead of
            // 10.0.
            return (double) getNumEdges() / getNumVertices() / 2;
        } else {
            return (double) getNumEdges() / getNumVertices();
        }
    }

    public long getVertexCardinality(VertexTable vertexTable, Set<String> labels) {
        // An empty label set means no label constraint, so the whole table counts; otherwise
        // per-label counts are added without removing vertices counted under several labels.
        if (labels.size() == 0) {
            return getNumVertices(vertexTable);
        }
        return sumOverCollection(labels, label -> getVertexLabelCount(vertexTable, label));
    }

    public long getVertexCardinality(Set<String> labels) {
        return sumOverCollection(subgraphMatchContext.getVertexTables().values(), vertexTable -> getVertexCardinality(vertexTable, labels));
    }

    public boolean isLabelHistogramAvailable() {
        // A histogram that exists but reports itself invalid is treated as unavailable.
        return subgraphMatchContext.getLabelHistogram() != null && subgraphMatchContext.getLabelHistogram().isValid();
    }

    public double avgDegree(long numberOfVerticesWithCommonLabelToMatchedVertices, long edgePatternCount) {
        // For example, 600 matching edges over 200 vertices gives 3.0.
        return (double) edgePatternCount / numberOfVerticesWithCommonLabelToMatchedVertices;
    }

    public double avgDegree(Expansion expansion, QueryVertex endVertex) {
        // The destination being the end vertex means the source side is already matched. This flag
        // picks which side's matching-vertex count becomes the divisor, and the expansion's
        // cardinality is the numerator.
        boolean srcMatched = expansion.getDstNode().equals(endVertex);
        long numberOfMatchingVerticesWithMatchedVertex = expansion.getNumberOfMatchingVertices(srcMatched);
        return avgDegree(numberOfMatchingVerticesWithMatchedVertex, expansion.getCardinality());
    }

    /*
     * Get sum of pattern counts
     * ex: pattern is (a)-[e]->(b) --> sum_i sum_j sum_k (a_i)-[e_j]->(b_k)
     */
    public long sumOfPatternCount(Set<String> srcLabels, Set<String> edgeLabels, Set<String> dstLabels) {
        // With 2 source, 1 edge and 3 destination labels, 6 histogram items are summed; an empty
        // set on any side yields no items and a sum of 0.
        Set<LabelHistogramItem> histogramItems = generateCombinations(srcLabels, edgeLabels, dstLabels);
        return sumOverCollection(histogramItems, this::patternCount);
    }

    /*
     * Generate all possible combinations of the queryPattern
     */
    private Set<LabelHistogramItem> generateCombinations(Set<String> srcLabels, Set<String> edgeLabels, Set<String> dstLabels) {
        // A set, so an identical combination is counted once.
        Set<LabelHistogramItem> labelIndexItems = new HashSet<>();
        for (String srcLabel : srcLabels) {
            for (String dstLabel : dstLabels) {
                for (String edgeLabel : edgeLabels) {
                    LabelHistogramItem labelIndexItem = new LabelHistogramItem(srcLabel, edgeLabel, dstLabel);
                    labelIndexItems.add(labelIndexItem);
                }
            }
        }
        return labelIndexItems;
    }

    private long patternCount(LabelHistogramItem histogramItem) {
        // An item whose three labels are all null stands for an unlabeled pattern and is answered
        // with the total edge count, with no histogram lookup.
        if (histogramItem.getSourceLabel() == null && histogramItem.getEdgeLabel() == null && histogramItem.getDestinationLabel() == null) {
            return getNumEdges();
        }
        // TODO distributed support for histogram
        return subgraphMatchContext.getLabelHistogram().getCount(histogramItem);
    }

    // TODO, a more accurate estimation here
    public long getVertexIdCardinality(QueryExpression.Constant id) { return 1; }
    public boolean hasVertexLabels(VertexTable vertexTable) {
        // True when the context returns a vertex label for this table; the cast requires a
        // GmVertexTable.
        GmVertexTable gmVertexTable = (GmVertexTable) vertexTable;
        return subgraphMatchContext.getVertexLabel(gmVertexTable) != null;
    }

    public boolean hasVertexLabels() {
        // Stops at the first labeled table and returns false when the context has no vertex
        // tables.
        for (VertexTable vertexTable : subgraphMatchContext.getVertexTables().values()) {
            if (hasVertexLabels(vertexTable)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasEdgeLabel(EdgeTable edgeTable) {
        GmEdgeTable gmEdgeTable = (GmEdgeTable) edgeTable;
        return subgraphMatchContext.getEdgeLabel(gmEdgeTable) != null;
    }

    public boolean hasEdgeLabel() {
        // The edge table map's values are GmEdgeTable, so no cast is needed here.
        for (GmEdgeTable edgeTable : subgraphMatchContext.getEdgeTables().values()) {
            if (hasEdgeLabel(edgeTable)) {
                return true;
            }
        }

        return false;
    }

    public boolean isDistributed() {
        return false;
    }

    private <T> long sumOverCollection(Collection<T> objects, ToLongFunction<T> f) {
        // Sums in long arithmetic; an empty collection yields 0.
        return objects.stream().mapToLong(f).sum();
    }
}
