/*
 * Evaluates to the label string of the edge referenced by refNode, reading the edge id from the
 * label property at the edge's table index. The node sets itself as the ref's parent on
 * construction. Every rebuild, by clone or by a modifying visitor, recomputes the proved-null
 * flags from the new ref and from the null entries of the array. evaluateString reads the table's
 * property directly, while evaluateUnsureString returns null for a table whose entry is null.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmStringProperty;

/**
 * Reads edge labels from one string property per edge table, chosen at evaluation time by the
 * table the referenced edge belongs to.
 */
public class GlobalEdgeLabelAccess extends AbstractLeafNode implements RefOperatorFilterNode {

    private final RefNode refNode;
    /**
     * Indexed by table id, where a null entry marks a table without labels. The two shorter
     * constructors leave the whole array null.
     */
    private final GmStringProperty[] edgeLabelArray;

    public GlobalEdgeLabelAccess(RefNode refNode) {
        this(refNode, false, false);
    }

    public GlobalEdgeLabelAccess(RefNode refNode, boolean alwaysNull, boolean neverNull) {
        this(refNode, null, alwaysNull, neverNull);
    }

    public GlobalEdgeLabelAccess(RefNode refNode, GmStringProperty[] edgeLabels, boolean alwaysNull,
            boolean neverNull) {
        super(alwaysNull, neverNull);
        this.refNode = refNode;
        this.edgeLabelArray = edgeLabels;
        // Registers this node as the ref's parent, so the ref can reach the node that uses it.
        this.refNode.setParent(this);
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.EDGE_LABEL_ACCESS;
    }

    @Override
    public ValueType getType() {
        return ValueType.STRING;
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // tryModify lets the visitor rewrite the ref first. The lambda rebuilds this node around
        // each branch ref. flatMapLeft handles a single replacement, which must still be a REF,
        // and then visits the rebuilt node. The result is always null when the ref is null or
        // every table lacks labels, and never null only when the ref is non-null and no table
        // lacks them.
        return tryModify(visitor, refNode, branchRef -> (GlobalEdgeLabelAccess) copyTagsInto(
                new GlobalEdgeLabelAccess((RefNode) branchRef, edgeLabelArray,
                        ((RefNode) branchRef).isNull() || allNull(edgeLabelArray),
                        !((RefNode) branchRef).isNull() && !anyNull(edgeLabelArray))
        )).flatMapLeft(l -> {
            RefNode newRefNode = (RefNode) l;
            assertSameNodeType(newRefNode, FilterNodeType.REF);
            boolean newAlwaysNull = newRefNode.isNull() || allNull(edgeLabelArray);
            boolean newNeverNull = !newRefNode.isNull() && !anyNull(edgeLabelArray);
            return visitor.visit(copyTagsInto(
                    new GlobalEdgeLabelAccess(newRefNode, edgeLabelArray, newAlwaysNull, newNeverNull)
            ));
        });
    }

    @Override
    public AbstractLeafNode clone() {
        // Shares edgeLabelArray with the original and derives the null flags again instead of
        // copying the proved ones.
        return new GlobalEdgeLabelAccess(this.refNode.clone(), edgeLabelArray,
                refNode.isNull() || allNull(edgeLabelArray), !refNode.isNull() && !anyNull(edgeLabelArray));
    }

    @Override
    public Set<RefType> getRefType() {
        return this.refNode.getRefType();
    }

    @Override
    public String dumpTree(String indent) {
        return indent + "GlobalEdgeLabelAccess[\n" + this.refNode.dumpTree(indent + '\t') + '\n' + indent + ']';
    }

    @Override
    public String toString() {
        return refNode + ".globalLabel()";
    }

    @Override
    public final String evaluateUnsureString(EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        // Reads the table id before the edge id. A null property for that table yields null and no
        // lookup is made.
        return (edgeLabelArray[tableId] == null) ? null : edgeLabelArray[tableId].get(refNode.evaluateId(context));
    }

    @Override
    public final String evaluateString(EvaluationContext context) {
        return edgeLabelArray[refNode.evaluateTableId(context)].get(refNode.evaluateId(context));
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

    @Override
    public RefNode getRefNode() {
        return refNode;
    }
}
