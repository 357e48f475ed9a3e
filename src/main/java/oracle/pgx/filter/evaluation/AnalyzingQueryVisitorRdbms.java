/*
 * Bottom-up visitor that tags visited nodes with a FilterTargetContainer under
 * TagKey.FILTER_TARGET_CONTAINER, recording where each part of a filter may be pushed down. Leaves
 * get single-target containers: constants, edge labels and node or edge references get DB,
 * endpoint-relative references get STREAM, and degree calls get SUB_GRAPH. A property access
 * inherits its reference's targets. A comparison merges its two single targets into one, but moves
 * a comparison between two property accesses to STREAM. Boolean connectives collect the union of
 * their children's targets, so the root can hold several targets at once.
 */
package oracle.pgx.filter.evaluation;

import java.util.Set;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.HasCallNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.TypeSpecification;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

/**
 * Visitor to resolve push down locations of expressions for unified filters
 * If the location is not known, i.e. there are expressions that can be pushed down to the 
 * DB and to the stream. Add a temporary marker with a stream push down
 */
public class AnalyzingQueryVisitorRdbms implements FilterNodeVisitor {

    @Override
    public void visit(FilterExpression node) {
        BooleanExpression expr = node.getBooleanExpression();
        expr.accept(this);
        FilterTargetContainer filterTargets = (FilterTargetContainer) expr.getTag(TagKey.FILTER_TARGET_CONTAINER);
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, filterTargets);
    }

    @Override
    public void visit(BinaryBooleanExpression node) {
        // A fresh container per node, so the children's own containers are not altered by the
        // union below.
        FilterTargetContainer filterTargets = new FilterTargetContainer();
        BooleanExpression left = node.getLeftBooleanExpression();
        BooleanExpression right = node.getRightBooleanExpression();
        left.accept(this);
        right.accept(this);

        FilterTargetContainer leftFilterTargets = (FilterTargetContainer) left.getTag(TagKey.FILTER_TARGET_CONTAINER);
        FilterTargetContainer rightFilterTargets = (FilterTargetContainer) right
                .getTag(TagKey.FILTER_TARGET_CONTAINER);

        switch (node.getLogicalOperator()) {
            case AND:
            case OR:
                // AND and OR both keep every target from both sides. For example, a DB child and a
                // STREAM child give a container holding DB and STREAM.
                filterTargets.addAll(leftFilterTargets);
                filterTargets.addAll(rightFilterTargets);
                node.putTag(TagKey.FILTER_TARGET_CONTAINER, filterTargets);
                break;
            default:
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("UNSUPPORTED_LOGICAL_CONNECTIVE", node.getLogicalOperator()));
        }
    }

    @Override
    public void visit(UnaryBooleanExpression node) {
        BooleanTerm term = node.getBooleanTerm();
        term.accept(this);
        FilterTargetContainer termFilterTargets = (FilterTargetContainer) term.getTag(TagKey.FILTER_TARGET_CONTAINER);
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, termFilterTargets);
    }

    @Override
    public void visit(ConstantNode node) {
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.DB));
    }

    @Override
    public void visit(PropertyAccess node) {
        RefNode ref = node.getRefNode();
        ref.accept(this);

        FilterTargetContainer refFilterTargets = (FilterTargetContainer) ref.getTag(TagKey.FILTER_TARGET_CONTAINER);
        // The property name plays no part in the result; the access simply takes over its
        // reference's targets in a new container.
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(refFilterTargets));
    }

    @Override
    public void visit(UntypedCompareExpression node) {
        LeafNode left = node.getLeft();
        LeafNode right = node.getRight();
        left.accept(this);
        right.accept(this);

        FilterTargetContainer leftFilterTargets = (FilterTargetContainer) left.getTag(TagKey.FILTER_TARGET_CONTAINER);
        FilterTargetContainer rightFilterTargets = (FilterTargetContainer) right
                .getTag(TagKey.FILTER_TARGET_CONTAINER);
        // Each compared side must carry exactly one target, which the leaf visits above guarantee
        // by creating single-target containers.
        FilterTarget leftFilterTarget = leftFilterTargets.getTargetFromSingleton();
        FilterTarget rightFilterTarget = rightFilterTargets.getTargetFromSingleton();
        FilterTarget filterTarget = FilterTarget.getLeastDemandingFilteringMethod(leftFilterTarget,
                rightFilterTarget);

        /*
         * If both sides would go to the DB but both are property accesses,
         * move both expressions to the STREAM
         */
        if (filterTarget == FilterTarget.DB && isPropertyAccess(left) && isPropertyAccess(right)) {
            // The children's containers are cleared and refilled in place rather than replaced, so
            // each side ends up holding only STREAM.
            leftFilterTargets.clear();
            rightFilterTargets.clear();
            leftFilterTargets.add(FilterTarget.STREAM);
            rightFilterTargets.add(FilterTarget.STREAM);
            filterTarget = FilterTarget.STREAM;
        }

        // Example: a node property compared with a constant stays DB, because only one side is a
        // property access; two node properties compared with each other become STREAM.
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(filterTarget));
    }

    @Override
    public void visit(RefNode node) {
        Set<RefType> refType = node.getRefType();
        // Only the first reference type in the set decides the target.
        switch (refType.iterator().next()) {
            case ANY:
            case BOTH:
            case SRC:
            case DST:
                // Endpoint-relative references are tagged STREAM here, unlike the SUB_GRAPH tag
                // the NoSQL/HBase analysis gives them.
                node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.STREAM));
                break;
            case NODE:
            case EDGE:
                node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.DB));
                break;
            default:
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType.iterator().next()));
        }
    }

    @Override
    public void visit(EdgeLabelAccess node) {
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.DB));
    }

    @Override
    public void visit(HasCallNode node) {
        // Has-calls are rejected, so any filter containing one fails this analysis.
        throw new UnsupportedOperationException("");
    }

    @Override
    public void visit(OutDegreeCallNode node) {
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.SUB_GRAPH));
    }

    @Override
    public void visit(InDegreeCallNode node) {
        node.putTag(TagKey.FILTER_TARGET_CONTAINER, new FilterTargetContainer(FilterTarget.SUB_GRAPH));
    }

    private boolean isPropertyAccess(LeafNode node) {
        // Type specifications count as property accesses for the rule that sends comparisons
        // between two properties to STREAM.
        return node instanceof PropertyAccess || node instanceof TypeSpecification;
    }
}
