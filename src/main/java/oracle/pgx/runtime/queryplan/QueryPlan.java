/*
 * Describes a query plan as a tree of nodes, each holding one operator's inputs: the variables it
 * binds, its filters, its label and key constraints, and its pattern matching semantic. Every node
 * records its operator type and up to two children. Only CartesianProductPlan sets a right child,
 * and the leaves set neither. Fields are set once in the constructors and read back through
 * getters, so the tree's shape is fixed after construction. The filter sets and lists are kept by
 * reference, so they are shared with whoever built the plan.
 */
package oracle.pgx.runtime.queryplan;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.ExpAsVar;
import oracle.pgql.lang.ir.OrderByElem;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryExpression;
import oracle.pgql.lang.ir.QueryPath;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.QueryCompUtil.KeyConstraintProxy;
import oracle.pgx.runtime.QueryCompUtil.LabelConstraintProxy;

/**
 * A node of a query plan: the operator to run and the plans of its inputs. The leaves match a first
 * vertex; the inner nodes extend the matches of their left child (or join both children), then group,
 * filter, order and cut the rows. The filter sets are mutable: code generation takes filters out of them.
 */
public abstract class QueryPlan {

    /**
     * Most concrete classes pass a fixed constant. LeafPlan and OneVertexExpansionPlan take the
     * type from their caller, and OrderByPlan's protected constructor does the same, so one class
     * can serve several types.
     */
    public enum OperatorType {
        RootVertexMatch,
        ConstantVertexMatch,
        Subquery,
        SubqueryRootVertexMatch,
        NeighborMatch,
        Reachability,
        CommonNeighborMatch,
        Having,
        GroupBy,
        OrderBy,
        OrderByLimitOffset,
        LimitOffset,
        EdgeMatch,
        CartesianProduct
    }

    /**
     * Tells consumers which subclass, and which fields, a node carries.
     */
    private final OperatorType operatorType;

    /**
     * Null for leaves; for one-input operators it is the plan whose rows the operator consumes.
     */
    private final QueryPlan leftChild;

    /**
     * Null everywhere except in CartesianProductPlan, as each other constructor passes null.
     */
    private final QueryPlan rightChild;

    /**
     * Protected, so only subclasses build nodes; either child may be null.
     */
    protected QueryPlan(OperatorType operatorType, QueryPlan leftChild, QueryPlan rightChild) {
        this.operatorType = operatorType;
        this.leftChild = leftChild;
        this.rightChild = rightChild;
    }

    public OperatorType getOperatorType() {
        return operatorType;
    }

    public QueryPlan getLeftChild() {
        return leftChild;
    }

    public QueryPlan getRightChild() {
        return rightChild;
    }

    /**
     * A plan without input that matches one vertex.
     */
    public static class LeafPlan extends QueryPlan {

        private final QueryVertex queryVertex;

        /**
         * Kept by reference, so a filter removed from this set is also gone from the set the
         * caller passed in.
         */
        private final Set<QueryExpression> vertexFilters;

        /**
         * The shown leaf subclasses pass RootVertexMatch, SubqueryRootVertexMatch,
         * ConstantVertexMatch and Subquery.
         */
        public LeafPlan(OperatorType operatorType, QueryVertex queryVertex, Set<QueryExpression> vertexFilters) {
            super(operatorType, null, null);
            this.queryVertex = queryVertex;
            this.vertexFilters = vertexFilters;
        }

        public QueryVertex getQueryVertex() {
            return queryVertex;
        }

        public Set<QueryExpression> getVertexFilters() {
            return vertexFilters;
        }
    }

    /**
     * Scans all vertices (with the label, if any).
     */
    public static class RootVertexMatchPlan extends LeafPlan {

        /**
         * The label constraint the scan applies to each vertex.
         */
        private final LabelConstraintProxy label;

        public RootVertexMatchPlan(QueryVertex queryVertex, Set<QueryExpression> vertexFilters,
                LabelConstraintProxy label) {
            super(OperatorType.RootVertexMatch, queryVertex, vertexFilters);
            this.label = label;
        }

        public LabelConstraintProxy getLabel() {
            return label;
        }
    }

    /**
     * Scans all vertices for each row of the outer query of a correlated subquery.
     */
    public static class SubqueryRootVertexMatchPlan extends LeafPlan {

        /**
         * Same role as in RootVertexMatchPlan; the two classes differ only in the operator type
         * they pass.
         */
        private final LabelConstraintProxy label;

        public SubqueryRootVertexMatchPlan(QueryVertex queryVertex, Set<QueryExpression> vertexFilters,
                LabelConstraintProxy label) {
            super(OperatorType.SubqueryRootVertexMatch, queryVertex, vertexFilters);
            this.label = label;
        }

        public LabelConstraintProxy getLabel() {
            return label;
        }
    }

    /**
     * Looks up the one vertex with the given key.
     */
    public static class ConstantVertexMatchPlan extends LeafPlan {

        /**
         * The key constraint that names the vertex to look up.
         */
        private final KeyConstraintProxy id;

        public ConstantVertexMatchPlan(QueryVertex queryVertex, Set<QueryExpression> vertexFilters,
                KeyConstraintProxy id) {
            super(OperatorType.ConstantVertexMatch, queryVertex, vertexFilters);
            this.id = id;
        }

        public KeyConstraintProxy getId() {
            return id;
        }
    }

    /**
     * Starts a correlated subquery from the row of its outer query, in which the vertex is already matched.
     */
    public static class SubqueryPlan extends LeafPlan {

        /**
         * Takes no label or key constraint, since the vertex comes bound from the outer row.
         */
        public SubqueryPlan(QueryVertex queryVertex, Set<QueryExpression> vertexFilters) {
            super(OperatorType.Subquery, queryVertex, vertexFilters);
        }
    }

    /**
     * Matches a new vertex across an edge from a matched vertex.
     */
    public static class OneVertexExpansionPlan extends QueryPlan {

        /**
         * Numbered because CommonNeighborMatchPlan adds a second edge with its own label.
         */
        private final QueryEdge edge1;

        private final QueryVertex expandedVertex;

        private final Set<QueryExpression> edgeFilters;

        private final Set<QueryExpression> vertexFilters;

        private final Set<QueryExpression> crossFilters;

        /**
         * Held per node, so each expansion carries the semantic chosen for the query.
         */
        private final PatternMatchingSemantic patternMatchingSemantic;

        /**
         * vertexKey and vertexLabel constrain the expanded vertex, while edgeLabel1 constrains
         * edge1.
         */
        private final KeyConstraintProxy vertexKey;

        private final LabelConstraintProxy vertexLabel;

        private final LabelConstraintProxy edgeLabel1;

        public OneVertexExpansionPlan(OperatorType operatorType, QueryPlan child, QueryEdge edge1,
                QueryVertex expandedVertex, Set<QueryExpression> edgeFilters, Set<QueryExpression> vertexFilters,
                Set<QueryExpression> crossFilters, PatternMatchingSemantic patternMatchingSemantic,
                KeyConstraintProxy vertexKey, LabelConstraintProxy vertexLabel, LabelConstraintProxy edgeLabel1) {
            // The single input becomes the left child; the right child stays null.
            super(operatorType, child, null);
            this.edge1 = edge1;
            this.expandedVertex = expandedVertex;
            this.edgeFilters = edgeFilters;
            this.vertexFilters = vertexFilters;
            this.crossFilters = crossFilters;
            this.patternMatchingSemantic = patternMatchingSemantic;
            this.vertexKey = vertexKey;
            this.vertexLabel = vertexLabel;
            this.edgeLabel1 = edgeLabel1;
        }

        public QueryEdge getEdge1() {
            return edge1;
        }

        public QueryVertex getExpandedVertex() {
            return expandedVertex;
        }

        public Set<QueryExpression> getEdgeFilters() {
            return edgeFilters;
        }

        public Set<QueryExpression> getVertexFilters() {
            return vertexFilters;
        }

        public Set<QueryExpression> getCrossFilters() {
            return crossFilters;
        }

        public PatternMatchingSemantic getPatternMatchingSemantic() {
            return patternMatchingSemantic;
        }

        public KeyConstraintProxy getVertexKey() {
            return vertexKey;
        }

        public LabelConstraintProxy getVertexLabel() {
            return vertexLabel;
        }

        public LabelConstraintProxy getEdgeLabel1() {
            return edgeLabel1;
        }
    }

    /**
     * Matches a new vertex that is a neighbor of two matched vertices, across two edges.
     */
    public static class CommonNeighborMatchPlan extends OneVertexExpansionPlan {

        private final QueryEdge edge2;

        private final LabelConstraintProxy edgeLabel2;

        public CommonNeighborMatchPlan(QueryPlan child, QueryEdge edge1, QueryEdge edge2, QueryVertex expandedVertex,
                Set<QueryExpression> edgeFilters, Set<QueryExpression> vertexFilters, Set<QueryExpression> crossFilters,
                PatternMatchingSemantic patternMatchingSemantic, KeyConstraintProxy vertexKey,
                LabelConstraintProxy vertexLabel, LabelConstraintProxy edgeLabel1, LabelConstraintProxy edgeLabel2) {
            // edge1 and edgeLabel1 go to the parent, so getEdge1 and getEdgeLabel1 describe the
            // first edge, and this class adds only the second.
            super(OperatorType.CommonNeighborMatch, child, edge1, expandedVertex, edgeFilters, vertexFilters,
                    crossFilters, patternMatchingSemantic, vertexKey, vertexLabel, edgeLabel1);
            this.edge2 = edge2;
            this.edgeLabel2 = edgeLabel2;
        }

        public QueryEdge getEdge2() {
            return edge2;
        }

        public LabelConstraintProxy getEdgeLabel2() {
            return edgeLabel2;
        }
    }

    /**
     * Matches an edge between two matched vertices.
     */
    public static class EdgeMatchPlan extends QueryPlan {

        /**
         * No expanded vertex or vertex filters, as both ends of the edge are already matched by
         * the child.
         */
        private final QueryEdge edge1;

        private final Set<QueryExpression> edgeFilters;

        private final Set<QueryExpression> crossFilters;

        /**
         * Constrains only edge1, since no vertex is added here.
         */
        private final LabelConstraintProxy edgeLabel1;

        private final PatternMatchingSemantic patternMatchingSemantic;

        public EdgeMatchPlan(QueryPlan child, QueryEdge edge1, Set<QueryExpression> edgeFilters,
                Set<QueryExpression> crossFilters, LabelConstraintProxy edgeLabel1,
                PatternMatchingSemantic patternMatchingSemantic) {
            super(OperatorType.EdgeMatch, child, null);
            this.edge1 = edge1;
            this.edgeFilters = edgeFilters;
            this.crossFilters = crossFilters;
            this.edgeLabel1 = edgeLabel1;
            this.patternMatchingSemantic = patternMatchingSemantic;
        }

        public QueryEdge getEdge1() {
            return edge1;
        }

        public Set<QueryExpression> getEdgeFilters() {
            return edgeFilters;
        }

        public Set<QueryExpression> getCrossFilters() {
            return crossFilters;
        }

        public LabelConstraintProxy getEdgeLabel1() {
            return edgeLabel1;
        }

        public PatternMatchingSemantic getPatternMatchingSemantic() {
            return patternMatchingSemantic;
        }
    }

    /**
     * Matches a path from a matched vertex to the other end of the path.
     */
    public static class ReachabilityPlan extends QueryPlan {

        /**
         * Holds the path pattern, which is not a single edge, so it is not kept in an edge field.
         */
        private final QueryPath path;

        private final QueryVertex expandedVertex;

        private final Set<QueryExpression> vertexFilters;

        private final Set<QueryExpression> crossFilters;

        /**
         * Filters on the path, kept apart from the vertex and cross filters.
         */
        private final Set<QueryExpression> pathFilters;

        /**
         * A list rather than a set, so the order of the aggregation elements is kept.
         */
        private final List<ExpAsVar> pathAggregations;

        /**
         * Like OneVertexExpansionPlan, it holds key and label constraints for the vertex reached
         * at the other end.
         */
        private final KeyConstraintProxy vertexKey;

        private final LabelConstraintProxy vertexLabel;

        private final PatternMatchingSemantic patternMatchingSemantic;

        public ReachabilityPlan(QueryPlan child, QueryPath path, QueryVertex expandedVertex,
                Set<QueryExpression> vertexFilters, Set<QueryExpression> crossFilters, Set<QueryExpression> pathFilters,
                List<ExpAsVar> pathAggregations, KeyConstraintProxy vertexKey, LabelConstraintProxy vertexLabel,
                PatternMatchingSemantic patternMatchingSemantic) {
            // The matched start comes from the child; the right child stays null.
            super(OperatorType.Reachability, child, null);
            this.path = path;
            this.expandedVertex = expandedVertex;
            this.vertexFilters = vertexFilters;
            this.crossFilters = crossFilters;
            this.pathFilters = pathFilters;
            this.pathAggregations = pathAggregations;
            this.vertexKey = vertexKey;
            this.vertexLabel = vertexLabel;
            this.patternMatchingSemantic = patternMatchingSemantic;
        }

        public QueryPath getPath() {
            return path;
        }

        public QueryVertex getExpandedVertex() {
            return expandedVertex;
        }

        public Set<QueryExpression> getVertexFilters() {
            return vertexFilters;
        }

        public Set<QueryExpression> getCrossFilters() {
            return crossFilters;
        }

        public Set<QueryExpression> getPathFilters() {
            return pathFilters;
        }

        public List<ExpAsVar> getPathAggregations() {
            return pathAggregations;
        }

        public KeyConstraintProxy getVertexKey() {
            return vertexKey;
        }

        public LabelConstraintProxy getVertexLabel() {
            return vertexLabel;
        }

        public PatternMatchingSemantic getPatternMatchingSemantic() {
            return patternMatchingSemantic;
        }
    }

    /**
     * Joins every row of the left child with every row of the right child that passes the cross filters.
     */
    public static class CartesianProductPlan extends QueryPlan {

        /**
         * The only filters of this node; it has no vertex or edge filters of its own.
         */
        private final Set<QueryExpression> crossFilters;

        public CartesianProductPlan(QueryPlan leftChild, QueryPlan rightChild, Set<QueryExpression> crossFilters) {
            // The only constructor that passes a non-null right child.
            super(OperatorType.CartesianProduct, leftChild, rightChild);
            this.crossFilters = crossFilters;
        }

        public Set<QueryExpression> getCrossFilters() {
            return crossFilters;
        }
    }

    /**
     * Keeps the groups that pass the HAVING condition.
     */
    public static class HavingPlan extends QueryPlan {

        /**
         * A single expression, not a set, evaluated against the groups produced below this node.
         */
        private final QueryExpression condition;

        public HavingPlan(QueryPlan child, QueryExpression condition) {
            super(OperatorType.Having, child, null);
            this.condition = condition;
        }

        public QueryExpression getCondition() {
            return condition;
        }
    }

    /**
     * Groups the rows by the keys and computes the aggregations per group; the cardinality is the
     * expected number of groups.
     */
    public static class GroupByPlan extends QueryPlan {

        /**
         * Group keys and aggregations are kept in two lists, both in their given order.
         */
        private final List<ExpAsVar> groupByElems;

        private final List<ExpAsVar> aggregationElems;

        /**
         * A double estimate of the number of groups; it is stored without rounding.
         */
        private final double cardinality;

        public GroupByPlan(QueryPlan child, List<ExpAsVar> groupByElems, List<ExpAsVar> aggregationElems,
                double cardinality) {
            super(OperatorType.GroupBy, child, null);
            this.groupByElems = groupByElems;
            this.aggregationElems = aggregationElems;
            this.cardinality = cardinality;
        }

        public List<ExpAsVar> getGroupByElems() {
            return groupByElems;
        }

        public List<ExpAsVar> getAggregationElems() {
            return aggregationElems;
        }

        public double getCardinality() {
            return cardinality;
        }
    }

    /**
     * Sorts the rows; with distinct, rows equal in all keys are kept once.
     */
    public static class OrderByPlan extends QueryPlan {

        private final List<OrderByElem> orderByElems;

        /**
         * When true, rows equal in all keys are kept once.
         */
        private final boolean distinct;

        public OrderByPlan(QueryPlan child, List<OrderByElem> orderByElems, boolean distinct) {
            // Delegates with the OrderBy type to the protected constructor.
            this(OperatorType.OrderBy, child, orderByElems, distinct);
        }

        /**
         * Lets OrderByLimitOffsetPlan pass its own type while reusing the sort keys and the
         * distinct flag.
         */
        protected OrderByPlan(OperatorType operatorType, QueryPlan child, List<OrderByElem> orderByElems,
                boolean distinct) {
            super(operatorType, child, null);
            this.orderByElems = orderByElems;
            this.distinct = distinct;
        }

        public List<OrderByElem> getOrderByElems() {
            return orderByElems;
        }

        public boolean isDistinct() {
            return distinct;
        }
    }

    /**
     * Sorts the rows, then skips the offset and keeps at most limit rows (limit and offset may be null).
     */
    public static class OrderByLimitOffsetPlan extends OrderByPlan {

        /**
         * Either may be null, meaning no limit or no offset is applied.
         */
        private final QueryExpression limit;

        private final QueryExpression offset;

        public OrderByLimitOffsetPlan(QueryPlan child, List<OrderByElem> orderByElems, boolean distinct,
                QueryExpression limit, QueryExpression offset) {
            // Passes OrderByLimitOffset, so consumers can tell this node from a plain OrderByPlan
            // by its type alone.
            super(OperatorType.OrderByLimitOffset, child, orderByElems, distinct);
            this.limit = limit;
            this.offset = offset;
        }

        public QueryExpression getLimit() {
            return limit;
        }

        public QueryExpression getOffset() {
            return offset;
        }
    }

    /**
     * Skips the offset and keeps at most limit rows (either may be null).
     */
    public static class LimitAndOffsetPlan extends QueryPlan {

        private final QueryExpression limit;

        private final QueryExpression offset;

        /**
         * Unlike OrderByLimitOffsetPlan, it has no sort keys, so rows keep the order the child
         * gives them.
         */
        public LimitAndOffsetPlan(QueryPlan child, QueryExpression limit, QueryExpression offset) {
            super(OperatorType.LimitOffset, child, null);
            this.limit = limit;
            this.offset = offset;
        }

        public QueryExpression getLimit() {
            return limit;
        }

        public QueryExpression getOffset() {
            return offset;
        }
    }
}
