/*
 * Builds the predicate objects that subgraph matching uses to filter vertices, edges, neighbor
 * pairs and common neighbors, by vertex label set membership, exact edge label string or exact
 * vertex id. The label factories read the context's label properties and the label statistics
 * first. A label that no element carries yields an AlwaysFalseMatcher, and a label that every
 * element carries yields null, which isAlwaysTrue treats as passing everything. The composite
 * factories build the edge and node parts separately. They return AlwaysFalseMatcher when a part
 * can never match and null when every part always matches; otherwise they swap null parts for an
 * AlwaysTrueMatcher before wrapping them, so no composite built here holds a null part.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.common.types.Direction;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.StatisticsStore;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.querycomp.StatisticsStoreImpl;

/**
 * Matchers test a certain condition.
 *
 * They are used to check label sets as well as specific Ids. For labels it
 * is checked whether the label set <em>contains</em> a given value, while
 * for Ids equality is checked.
 */
public final class MatcherFactory {

    /**
     * Only the static factories are used; the class is never instantiated.
     */
    private MatcherFactory() {
    }

    /**
     * @param matcher node matcher
     * @return {@code true} iff the given node matcher yields {@code true} for all values
     */
    public static boolean isAlwaysTrue(NodeMatcher matcher) {
        // Null counts as always true because the label factories return null when every element
        // carries the label.
        return matcher == null || matcher instanceof AlwaysTrueMatcher;
    }

    /**
     * @param matcher edge matcher
     * @return {@code true} iff the given edge matcher yields {@code true} for all values
     */
    public static boolean isAlwaysTrue(EdgeMatcher matcher) {
        return matcher == null || matcher instanceof AlwaysTrueMatcher;
    }

    /**
     * Delegates using the context's main vertex table.
     */
    public static NodeMatcher getNodeLabelMatcher(SubgraphMatchContext ctx, String value) {
        return getNodeLabelMatcher(ctx, ctx.getMainVertexTable(), value);
    }

    public static NodeMatcher getNodeLabelMatcher(SubgraphMatchContext ctx, GmVertexTable table, String value) {
        assert ctx != null;
        GmSetProperty<String> nodeLabel = ctx.getVertexLabel(table);
        // The order matters: a null label means no constraint and passes everything even when the
        // table has no label property, and only after that does a missing label property make
        // every requested label unmatchable.
        if (value == null) {
            return new AlwaysTrueMatcher();
        }
        if (nodeLabel == null) {
            return new AlwaysFalseMatcher();
        }
        StatisticsStore statisticsStore = new StatisticsStoreImpl(ctx);
        // When the statistics count zero vertices with the label, no vertex can match, so a
        // constant matcher replaces the per-vertex lookup.
        if (statisticsStore.getVertexLabelCount(table, value) == 0) {
            return new AlwaysFalseMatcher();
        }
        // every node carries the label, so no check is needed
        if (statisticsStore.getVertexLabelCountLowerBound(table, value) == table.numVertices()) {
            // Callers test this null with isAlwaysTrue or replace it through
            // getCanonicalNodeMatcher.
            return null;
        }
        // Otherwise each vertex is tested by label set membership at match time.
        return new StringSetPropertyNodeMatcher(nodeLabel, value);
    }

    private static NodeMatcher getNodeLabelMatcherWithId(
            SubgraphMatchContext ctx,
            GmVertexTable table,
            String label,
            int nodeId
    ) {
        assert (ctx != null);
        assert (table != null);
        GmSetProperty<String> nodeLabel = ctx.getVertexLabel(table);
        // The label is checked once, against this single vertex, when the matcher is built. For
        // example, if vertex 7 lacks label "A" the result is AlwaysFalseMatcher; a null label or a
        // missing label property skips the check and falls through to the id test.
        if (nodeLabel != null && label != null && !nodeLabel.contains(nodeId, label)) {
            return new AlwaysFalseMatcher();
        }
        // Enhancement possibility: provide matchers that are based on node labels and on keys
        return getNodeKeyMatcher(nodeId);
    }

    public static NodeMatcher getNodeKeyMatcher(final int value) {
        // Any negative id yields AlwaysFalseMatcher, so no vertex matches it.
        if (value < 0) {
            // TODO: NODE_MINUS_ONE
            return new AlwaysFalseMatcher();
        }

        // Matches by exact equality: getNodeKeyMatcher(5) accepts vertex 5 and rejects 6. No
        // property is consulted, so getProperty is null, and getValue returns the boxed id.
        return new NodeMatcher() {
            @Override
            public boolean match(int nodeId) {
                return nodeId == value;
            }

            @Override
            public GmProperty<?> getProperty() {
                return null;
            }

            @Override
            public Object getValue() {
                return value;
            }
        };
    }

    /**
     * Null label passes everything and a missing string property matches nothing; otherwise each
     * edge is compared by string equality. No statistics are consulted here, because the
     * four-argument overload does that before delegating.
     */
    private static EdgeMatcher getEdgeLabelMatcher(GmStringProperty labels, String value) {
        if (value == null) {
            return new AlwaysTrueMatcher();
        }
        if (labels == null) {
            return new AlwaysFalseMatcher();
        }
        return new StringPropertyEdgeMatcher(labels, value);
    }

    private static EdgeMatcher getEdgeLabelMatcher(
            SubgraphMatchContext ctx,
            String value,
            Direction direction,
            GmEdgeTable edgeTable
    ) {
        GmStringProperty elabel = ctx.getEdgeLabel(edgeTable);
        // A null direction, like a null label, switches off the edge check entirely.
        if (value == null || direction == null) {
            return new AlwaysTrueMatcher();
        }
        if (elabel == null) {
            return new AlwaysFalseMatcher();
        }

        // Same pattern as for vertices. A label counted on zero edges gives AlwaysFalseMatcher,
        // and a lower bound equal to numEdges (for example 300 of 300) gives null.
        StatisticsStore statisticsStore = new StatisticsStoreImpl(ctx);
        if (statisticsStore.getEdgeLabelCount(edgeTable, value) == 0) {
            return new AlwaysFalseMatcher();
        }
        // every edge carries the label, so no check is needed
        if (statisticsStore.getEdgeLabelCountLowerBound(edgeTable, value) == edgeTable.numEdges()) {
            return null;
        }

        return getEdgeLabelMatcher(elabel, value);
    }

    public static NeighborMatcher getNeighborMatcher(
            SubgraphMatchContext ctx,
            String nodeLabel,
            String edgeLabel,
            Direction direction
    ) {
        // Delegates using the context's main vertex and edge tables.
        return getNeighborMatcher(ctx, nodeLabel, ctx.getMainVertexTable(), edgeLabel, direction, ctx.getMainEdgeTable());
    }

    public static NeighborMatcher getNeighborMatcher(
            SubgraphMatchContext ctx,
            String nodeLabel,
            GmVertexTable vertexTable,
            String edgeLabel,
            Direction direction,
            GmEdgeTable edgeTable
    ) {
        // The edge part is built first, so an unmatchable edge label returns before the vertex
        // label statistics are queried.
        EdgeMatcher nodeMatcherUsingLabelIndex = getEdgeMatcher(ctx, edgeLabel, direction, edgeTable);
        if (nodeMatcherUsingLabelIndex instanceof AlwaysFalseMatcher) {
            return new AlwaysFalseMatcher();
        }
        nodeMatcherUsingLabelIndex = getCanonicalEdgeMatcher(nodeMatcherUsingLabelIndex);
        NodeMatcher nodeMatcherForNode = getNodeLabelMatcher(ctx, vertexTable, nodeLabel);
        nodeMatcherForNode = getCanonicalNodeMatcher(nodeMatcherForNode);
        // Canonicalization only replaces null or always-true matchers, so this AlwaysFalseMatcher
        // test still sees the original result.
        if (nodeMatcherForNode instanceof AlwaysFalseMatcher) {
            return new AlwaysFalseMatcher();
        }
        // Null lets the caller skip neighbor filtering altogether.
        if (isAlwaysTrue(nodeMatcherForNode) && isAlwaysTrue(nodeMatcherUsingLabelIndex)) {
            return null;
        }

        // Each match call tests the edge part before the node part.
        return new NodeLabelEdgeLabelNeighborMatcher(nodeMatcherForNode, nodeMatcherUsingLabelIndex);
    }

    public static NeighborMatcher getNeighborMatcher(
            SubgraphMatchContext ctx,
            int nodeId,
            String edgeLabel,
            Direction direction
    ) {
        return getNeighborMatcher(ctx, nodeId, edgeLabel, direction, ctx.getMainEdgeTable());
    }

    public static NeighborMatcher getNeighborMatcher(
            SubgraphMatchContext ctx,
            int nodeId,
            String edgeLabel,
            Direction direction,
            GmEdgeTable edgeTable
    ) {
        EdgeMatcher nodeMatcherUsingLabelIndex = getEdgeMatcher(ctx, edgeLabel, direction, edgeTable);
        // A negative id or an unmatchable edge label ends here. Otherwise the result is always a
        // wrapper and never null, because the id comparison always applies.
        if (nodeMatcherUsingLabelIndex instanceof AlwaysFalseMatcher || nodeId < 0) {
            // TODO: NODE_MINUS_ONE
            return new AlwaysFalseMatcher();
        }
        nodeMatcherUsingLabelIndex = getCanonicalEdgeMatcher(nodeMatcherUsingLabelIndex);
        return new NodeIdEdgePropertyNeighborMatcher(nodeId, nodeMatcherUsingLabelIndex);
    }

    public static NeighborMatcher getNeighborMatcher(
            SubgraphMatchContext ctx,
            String nodeLabel,
            int nodeId,
            GmVertexTable table,
            String edgeLabel,
            Direction direction
    ) {
        // Uses the main edge table and wraps both parts without short-circuiting, so a part that
        // can never match makes every match call return false.
        EdgeMatcher edgeMatcher = getCanonicalEdgeMatcher(getEdgeMatcher(ctx, edgeLabel, direction));
        NodeMatcher nodeMatcher = getNodeLabelMatcherWithId(ctx, table, nodeLabel, nodeId);
        return new NodeLabelEdgeLabelNeighborMatcher(nodeMatcher, edgeMatcher);
    }

    public static CommonNeighborMatcher getCommonNeighborMatcher(
            SubgraphMatchContext ctx,
            String nodeLabel,
            GmVertexTable neighborTable,
            EdgeMatcher lhsEdgeMatcher,
            GmEdgeTable lhsEdgeTable,
            EdgeMatcher rhsEdgeMatcher
    ) {
        // The caller-supplied edge matchers are tested before canonicalization, and null inputs
        // are treated as passing everything.
        if (lhsEdgeMatcher instanceof AlwaysFalseMatcher || rhsEdgeMatcher instanceof AlwaysFalseMatcher) {
            return new AlwaysFalseMatcher();
        }
        lhsEdgeMatcher = getCanonicalEdgeMatcher(lhsEdgeMatcher);
        rhsEdgeMatcher = getCanonicalEdgeMatcher(rhsEdgeMatcher);
        NodeMatcher nodeMatcherForNode = getNodeLabelMatcher(ctx, neighborTable, nodeLabel);
        if (nodeMatcherForNode instanceof AlwaysFalseMatcher) {
            return new AlwaysFalseMatcher();
        }
        nodeMatcherForNode = getCanonicalNodeMatcher(nodeMatcherForNode);
        // Null signals that no common-neighbor filtering is needed.
        if (isAlwaysTrue(nodeMatcherForNode) && isAlwaysTrue(lhsEdgeMatcher) && isAlwaysTrue(rhsEdgeMatcher)) {
            return null;
        }

        return new NormalCommonNeighborMatcher(nodeMatcherForNode, lhsEdgeMatcher, rhsEdgeMatcher);
    }

    /**
     * Replaces null with a fresh AlwaysTrueMatcher so that wrappers can call match without null
     * checks; any other matcher comes back unchanged.
     */
    private static EdgeMatcher getCanonicalEdgeMatcher(EdgeMatcher nodeMatcherUsingLabelIndex) {
        if (isAlwaysTrue(nodeMatcherUsingLabelIndex)) {
            nodeMatcherUsingLabelIndex = new AlwaysTrueMatcher();
        }
        return nodeMatcherUsingLabelIndex;
    }

    private static NodeMatcher getCanonicalNodeMatcher(NodeMatcher nodeMatcher) {
        if (isAlwaysTrue(nodeMatcher)) {
            nodeMatcher = new AlwaysTrueMatcher();
        }
        return nodeMatcher;
    }

    public static CommonNeighborMatcher getCommonNeighborMatcher(
            int nodeId,
            EdgeMatcher lhsEdgeMatcher,
            EdgeMatcher rhsEdgeMatcher
    ) {
        // Needs no context or statistics, and always returns a wrapper; a negative id makes the
        // node part reject every neighbor.
        NodeMatcher nodeMatcherForNode = getNodeKeyMatcher(nodeId);
        lhsEdgeMatcher = getCanonicalEdgeMatcher(lhsEdgeMatcher);
        rhsEdgeMatcher = getCanonicalEdgeMatcher(rhsEdgeMatcher);
        return new NormalCommonNeighborMatcher(nodeMatcherForNode, lhsEdgeMatcher, rhsEdgeMatcher);
    }

    public static CommonNeighborMatcher getCommonNeighborMatcher(
            SubgraphMatchContext ctx,
            String nodeLabel,
            int nodeId,
            GmVertexTable neighborTable,
            EdgeMatcher lhsEdgeMatcher,
            EdgeMatcher rhsEdgeMatcher
    ) {
        NodeMatcher nodeMatcherForNode = getNodeLabelMatcherWithId(ctx, neighborTable, nodeLabel, nodeId);
        lhsEdgeMatcher = getCanonicalEdgeMatcher(lhsEdgeMatcher);
        rhsEdgeMatcher = getCanonicalEdgeMatcher(rhsEdgeMatcher);

        // Canonicalizing before this test is harmless, because canonicalization never produces or
        // replaces an AlwaysFalseMatcher.
        if (lhsEdgeMatcher instanceof AlwaysFalseMatcher || rhsEdgeMatcher instanceof AlwaysFalseMatcher) {
            return new AlwaysFalseMatcher();
        }
        if (
            isAlwaysTrue(nodeMatcherForNode)
                    && isAlwaysTrue(lhsEdgeMatcher) && isAlwaysTrue(rhsEdgeMatcher)
        ) {
            return null;
        }

        return new NormalCommonNeighborMatcher(nodeMatcherForNode, lhsEdgeMatcher, rhsEdgeMatcher);
    }

    public static EdgeMatcher getEdgeMatcher(SubgraphMatchContext ctx, String edgeLabel, Direction direction) {
        // Delegates using the context's main edge table.
        return getEdgeLabelMatcher(ctx, edgeLabel, direction, ctx.getMainEdgeTable());
    }

    public static EdgeMatcher getEdgeMatcher(
            SubgraphMatchContext ctx,
            String edgeLabel,
            Direction direction,
            GmEdgeTable edgeTable
    ) {
        return getEdgeLabelMatcher(ctx, edgeLabel, direction, edgeTable);
    }

    /**
     * One class implements all four matcher interfaces so a single instance can fill any matcher
     * slot. Every match overload returns true, and property and value are null.
     */
    private static final class AlwaysTrueMatcher implements
            NodeMatcher,
            EdgeMatcher,
            NeighborMatcher, CommonNeighborMatcher
    {
        @Override
        public boolean match(long edgeId) {
            return true;
        }

        @Override
        public boolean match(int nodeId) {
            return true;
        }

        @Override
        public boolean match(int nodeId, long edgeId) {
            return true;
        }

        @Override
        public boolean match(int lhs, long ord1, long ord2) {
            return true;
        }

        @Override
        public GmProperty<?> getProperty() {
            return null;
        }

        @Override
        public Object getValue() {
            return null;
        }
    }

    /**
     * Public mirror of AlwaysTrueMatcher in which every overload returns false. The factories and
     * their callers detect unmatchable patterns early with instanceof checks against it.
     */
    public static final class AlwaysFalseMatcher implements
            NodeMatcher,
            EdgeMatcher,
            NeighborMatcher, CommonNeighborMatcher
    {
        @Override
        public boolean match(long edgeId) {
            return false;
        }

        @Override
        public boolean match(int nodeId) {
            return false;
        }

        @Override
        public boolean match(int nodeId, long edgeId) {
            return false;
        }

        @Override
        public boolean match(int src, long ord1, long ord2) {
            return false;
        }

        @Override
        public GmProperty<?> getProperty() {
            return null;
        }

        @Override
        public Object getValue() {
            return null;
        }
    }

    /**
     * Tests whether the vertex's label set contains the label, and exposes both the property and
     * the label through the getters.
     */
    private static final class StringSetPropertyNodeMatcher implements NodeMatcher {
        private final GmSetProperty<String> property;
        private final String value;

        StringSetPropertyNodeMatcher(GmSetProperty<String> property, String value) {
            this.property = property;
            this.value = value;
        }

        @Override
        public boolean match(int nodeId) {
            return property.contains(nodeId, value);
        }

        @Override
        public GmProperty<?> getProperty() {
            return property;
        }

        @Override
        public Object getValue() {
            return value;
        }
    }

    private static final class StringPropertyEdgeMatcher implements EdgeMatcher {
        private final GmStringProperty property;
        private final String value;

        StringPropertyEdgeMatcher(GmStringProperty property, String value) {
            this.property = property;
            this.value = value;
        }

        @Override
        public boolean match(long edge) {
            // Case-sensitive exact equality: a matcher for "knows" accepts only edges whose label
            // string equals "knows".
            return property.get(edge).equals(value);
        }
    }

    private static final class NodeLabelEdgeLabelNeighborMatcher implements NeighborMatcher {
        private final NodeMatcher nodeMatcher;
        private final EdgeMatcher edgeMatcher;

        NodeLabelEdgeLabelNeighborMatcher(NodeMatcher nodeMatcher, EdgeMatcher edgeMatcher) {
            this.nodeMatcher = nodeMatcher;
            this.edgeMatcher = edgeMatcher;
        }

        @Override
        public boolean match(int nodeId, long edgeId) {
            // The && stops early, so the node test runs only for edges that pass.
            return edgeMatcher.match(edgeId) && nodeMatcher.match(nodeId);
        }
    }

    private static final class NodeIdEdgePropertyNeighborMatcher implements NeighborMatcher {
        private final int matchingNodeId;
        private final EdgeMatcher edgeMatcher;

        NodeIdEdgePropertyNeighborMatcher(int nodeId, EdgeMatcher edgeMatcher) {
            matchingNodeId = nodeId;
            this.edgeMatcher = edgeMatcher;
        }

        @Override
        public boolean match(int nbrNodeId, long edgeId) {
            // The integer id comparison runs first, and the edge matcher is consulted only for the
            // one matching neighbor.
            return matchingNodeId == nbrNodeId && edgeMatcher.match(edgeId);
        }
    }

    private static final class NormalCommonNeighborMatcher implements CommonNeighborMatcher {

        private final NodeMatcher nodeMatcher;
        private final EdgeMatcher lhsEdgeMatcher;
        private final EdgeMatcher rhsEdgeMatcher;

        NormalCommonNeighborMatcher(NodeMatcher nodeMatcher, EdgeMatcher lhsEdgeMatcher, EdgeMatcher rhsEdgeMatcher) {
            this.nodeMatcher = nodeMatcher;
            this.lhsEdgeMatcher = lhsEdgeMatcher;
            this.rhsEdgeMatcher = rhsEdgeMatcher;
        }

        @Override
        public boolean match(int lhsNeighbor, long lhsEdgeIndex, long rhsEdgeIndex) {
            // Both edges must pass their own matchers before the node test, which applies to
            // lhsNeighbor only.
            return lhsEdgeMatcher.match(lhsEdgeIndex)
                    && rhsEdgeMatcher.match(rhsEdgeIndex)
                    && nodeMatcher.match(lhsNeighbor);
        }
    }
}
