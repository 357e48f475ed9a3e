/*
 * Bundles the settings a subgraph-matching operator is built with: the shared matching context,
 * the matching semantic, a child operator, copy-position info and an optional filter. The two
 * nested classes carry settings for vertices and edges. Every field is public and final and is set
 * once by a constructor, so the holders cannot be reassigned after construction.
 */
package oracle.pgx.runtime.subgraphmatch;

import oracle.pgx.common.types.Direction;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.runtime.subgraphmatch.filter.AllDifferentCalls;

public class OperatorParams {

    public final SubgraphMatchContext subgraphMatchContext;
    public final PatternMatchingSemantic patternMatchingSemantic;
    public final Operator child;
    public final CopySolutionPosInfo copySolutionPosInfo;
    // unprepared filter of the current construct (filter of the current edge; or current path if any; or current vertex)
    // or null if there is no filter
    public final FilterNode filterNode;

    /**
     * Stores each argument as given with no null checks; only filterNode is documented as allowed
     * to be null.
     */
    public OperatorParams(SubgraphMatchContext subgraphMatchContext,
                          PatternMatchingSemantic patternMatchingSemantic,
                          Operator child,
                          CopySolutionPosInfo copySolutionPosInfo,
                          FilterNode filterNode) {
        this.subgraphMatchContext = subgraphMatchContext;
        this.patternMatchingSemantic = patternMatchingSemantic;
        this.child = child;
        this.copySolutionPosInfo = copySolutionPosInfo;
        this.filterNode = filterNode;
    }

    /**
     * Vertex settings: a flag for whether to store the matched vertex, and the AllDifferentCalls
     * that apply to vertices.
     */
    public static class VertexParams {
        public final boolean storeVertex;
        public final AllDifferentCalls allDifferentVertices;

        public VertexParams(boolean storeVertex, AllDifferentCalls allDifferentVertices) {
            this.storeVertex = storeVertex;
            this.allDifferentVertices = allDifferentVertices;
        }
    }

    /**
     * Edge settings: the traversal direction, a flag for whether to store the matched edge, and
     * the AllDifferentCalls that apply to edges.
     */
    public static class EdgeParams {
        public final Direction direction;
        public final boolean storeEdge;
        public final AllDifferentCalls allDifferentEdges;

        public EdgeParams(Direction direction, boolean storeEdge, AllDifferentCalls allDifferentEdges) {
            this.direction = direction;
            this.storeEdge = storeEdge;
            this.allDifferentEdges = allDifferentEdges;
        }
    }

}
