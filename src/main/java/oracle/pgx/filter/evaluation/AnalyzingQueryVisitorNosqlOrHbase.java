/*
 * Bottom-up visitor that tags the nodes it visits with a FilterTarget under TagKey.FILTER_TARGET,
 * saying where that part of the filter can be evaluated. Leaves are tagged first. Constants and
 * node or edge references go to DB, while source, destination, any or both references and degree
 * calls go to SUB_GRAPH. A property goes to DB only if its name was registered as indexed for the
 * matching entity type, else to STREAM. Each inner node merges its children's tags with
 * FilterTarget.getLeastDemandingFilteringMethod, and the root copies the result. The index maps
 * must be filled before the visit, because the lookups read them during it.
 */
package oracle.pgx.filter.evaluation;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.FilterExpression;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyAccess;
import oracle.pgx.filter.nodes.PropertyNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UntypedCompareExpression;

public class AnalyzingQueryVisitorNosqlOrHbase implements FilterNodeVisitor {

    /**
     * Names of indexed vertex properties mapped to their types; only the key is consulted when
     * choosing DB over STREAM.
     */
    private Map<String, PropertyType> indexedVertexProps = new HashMap<>();
    private Map<String, PropertyType> indexedEdgeProps = new HashMap<>();

    @Override
    public void visit(FilterExpression node) {
        BooleanExpression expr = node.getBooleanExpression();
        // The child is visited first, so its tag exists before it is read back and copied onto the
        // root.
        expr.accept(this);
        FilterTarget filterTarget = (FilterTarget) expr.getTag(TagKey.FILTER_TARGET);
        node.putTag(TagKey.FILTER_TARGET, filterTarget);
    }

    @Override
    public void visit(BinaryBooleanExpression node) {
        BooleanExpression left = node.getLeftBooleanExpression();
        BooleanExpression right = node.getRightBooleanExpression();
        // Both sides are visited before their tags are read, since the merge below needs both
        // results.
        left.accept(this);

        if (right != null) {
            right.accept(this);

            FilterTarget leftFilterTarget = (FilterTarget) left.getTag(TagKey.FILTER_TARGET);
            FilterTarget rightFilterTarget = (FilterTarget) right.getTag(TagKey.FILTER_TARGET);

            FilterTarget filterTarget;
            switch (node.getLogicalOperator()) {
                case AND:
                    // AND and OR currently merge the two sides the same way, keeping the least
                    // demanding method of the two.
                    filterTarget = FilterTarget.getLeastDemandingFilteringMethod(leftFilterTarget, rightFilterTarget);
                    break;
                case OR:
                    filterTarget = FilterTarget.getLeastDemandingFilteringMethod(leftFilterTarget, rightFilterTarget);
                    break;
                default:
                    // Any other connective is rejected, so a new operator needs its own case here.
                    throw new IllegalArgumentException(
                            ErrorMessages.getMessage("UNSUPPORTED_LOGICAL_CONNECTIVE", node.getLogicalOperator()));
            }
            node.putTag(TagKey.FILTER_TARGET, filterTarget);
        } else {
            // A binary node with a missing right side is treated as malformed and aborts the whole
            // analysis.
            throw new IllegalStateException("Binary boolean expression should have right boolean expression");
        }
    }

    @Override
    public void visit(UnaryBooleanExpression node) {
        BooleanTerm term = node.getBooleanTerm();
        term.accept(this);
        FilterTarget termFilterTarget = (FilterTarget) term.getTag(TagKey.FILTER_TARGET);
        node.putTag(TagKey.FILTER_TARGET, termFilterTarget);
    }

    @Override
    public void visit(ConstantNode node) {
        // Literal values never restrict where the filter runs, so constants always count as DB.
        node.putTag(TagKey.FILTER_TARGET, FilterTarget.DB);
    }

    @Override
    public void visit(PropertyAccess node) {
        RefNode ref = node.getRefNode();
        // The reference is tagged first because its target is merged with the property's target
        // below.
        ref.accept(this);

        PropertyNode propNode = node.getProperty();
        // The entity type comes from the reference, so the same property name can be indexed for
        // vertices but not for edges.
        boolean hasIndex = hasIndexOnProperty(ref.getEntityType(), propNode.getName());
        if (hasIndex) {
            propNode.putTag(TagKey.FILTER_TARGET, FilterTarget.DB);
        } else {
            propNode.putTag(TagKey.FILTER_TARGET, FilterTarget.STREAM);
        }

        FilterTarget refFilterTarget = (FilterTarget) ref.getTag(TagKey.FILTER_TARGET);
        FilterTarget propertyFilterTarget = (FilterTarget) propNode.getTag(TagKey.FILTER_TARGET);
        // For example, a NODE reference (DB) with a non-indexed property (STREAM) merges into
        // whatever getLeastDemandingFilteringMethod picks for DB and STREAM.
        FilterTarget filterTarget = FilterTarget.getLeastDemandingFilteringMethod(refFilterTarget,
                propertyFilterTarget);
        node.putTag(TagKey.FILTER_TARGET, filterTarget);
    }

    @Override
    public void visit(UntypedCompareExpression node) {
        LeafNode left = node.getLeft();
        LeafNode right = node.getRight();
        left.accept(this);
        right.accept(this);

        FilterTarget leftFilterTarget = (FilterTarget) left.getTag(TagKey.FILTER_TARGET);
        FilterTarget rightFilterTarget = (FilterTarget) right.getTag(TagKey.FILTER_TARGET);
        FilterTarget filterTarget = FilterTarget.getLeastDemandingFilteringMethod(leftFilterTarget,
                rightFilterTarget);
        node.putTag(TagKey.FILTER_TARGET, filterTarget);
    }

    @Override
    public void visit(RefNode node) {
        Set<RefType> refType = node.getRefType();
        // Only the first reference type in the set decides the target; any further entries are not
        // examined.
        switch (refType.iterator().next()) {
            case SRC:
            case DST:
            case ANY:
            case BOTH:
                // References relative to an edge's endpoints need the loaded subgraph, so they are
                // tagged SUB_GRAPH.
                node.putTag(TagKey.FILTER_TARGET, FilterTarget.SUB_GRAPH);
                break;
            case NODE:
            case EDGE:
                node.putTag(TagKey.FILTER_TARGET, FilterTarget.DB);
                break;
            default:
                throw new IllegalArgumentException(
                        ErrorMessages.getMessage("UNSUPPORTED_REFERENCE_TYPE", refType.iterator().next()));
        }
    }

    @Override
    public void visit(OutDegreeCallNode node) {
        // Degrees are only known from the graph structure, so both degree calls are tagged
        // SUB_GRAPH.
        node.putTag(TagKey.FILTER_TARGET, FilterTarget.SUB_GRAPH);
    }

    @Override
    public void visit(InDegreeCallNode node) {
        node.putTag(TagKey.FILTER_TARGET, FilterTarget.SUB_GRAPH);
    }

    /**
     * Registering the same name again replaces its type; only the presence of the name affects the
     * analysis.
     */
    public void addIndexedVertexProp(String propName, PropertyType propType) {
        indexedVertexProps.put(propName, propType);
    }

    public void addIndexedEdgeProp(String propName, PropertyType propType) {
        indexedEdgeProps.put(propName, propType);
    }

    /**
     * Any entity type other than VERTEX or EDGE raises IllegalArgumentException carrying that
     * type's name.
     */
    private boolean hasIndexOnProperty(EntityType entityType, String propName) {
        switch (entityType) {
            case VERTEX:
                return indexedVertexProps.containsKey(propName);
            case EDGE:
                return indexedEdgeProps.containsKey(propName);
            default:
                throw new IllegalArgumentException(entityType.toString());
        }
    }
}
