/*
 * Reads the label set of the vertex that a RefNode points at when the vertex's table is only known
 * at evaluation time. The ref supplies a table id that picks an entry of vertexLabelsArray and a
 * vertex id that is passed to that entry's GET. The modify and clone paths rebuild the node around
 * a new ref and derive its null flags from that ref and from which label slots are empty.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.property.GmStringSetProperty;

public class GlobalVertexLabelsAccess extends AbstractLeafNode implements RefOperatorFilterNode {

    private final RefNode refNode;
    private final GmStringSetProperty[] vertexLabelsArray;

    public GlobalVertexLabelsAccess(RefNode refNode) {
        this(refNode, false, false);
    }

    public GlobalVertexLabelsAccess(RefNode refNode, boolean alwaysNull, boolean neverNull) {
        this(refNode, null, alwaysNull, neverNull);
    }

    public GlobalVertexLabelsAccess(RefNode refNode, GmStringSetProperty[] vertexLabels, boolean alwaysNull,
            boolean neverNull) {
        super(alwaysNull, neverNull);
        this.refNode = refNode;
        this.vertexLabelsArray = vertexLabels;
        // Makes this node the ref's parent, which is why each branch, modified copy or clone
        // builds a new node around its own ref.
        this.refNode.setParent(this);
    }

    @Override
    public FilterNodeType getNodeType() {
        return FilterNodeType.VERTEX_LABELS_ACCESS;
    }

    @Override
    public ValueType getType() {
        return ValueType.RO_STRING_SET;
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // If the visitor splits the ref into two branches, each copy keeps the label arrays and
        // starts with unknown null flags.
        return tryModify(visitor, refNode, branchRef -> (GlobalVertexLabelsAccess) copyTagsInto(
                new GlobalVertexLabelsAccess((RefNode) branchRef, vertexLabelsArray, false, false)
        )).flatMapLeft(l -> {
            // The left side holds the ref as rewritten by the visitor; the assertion rejects
            // anything that is no longer a REF node.
            RefNode newRefNode = (RefNode) l;
            assertSameNodeType(newRefNode, FilterNodeType.REF);
            // The node is always null if the ref is null or every slot is empty, and never null
            // only if the ref is non-null and no slot is empty. For example, slots {L0, null} with
            // a non-null ref give false for both flags.
            boolean newAlwaysNull = newRefNode.isNull() || allNull(vertexLabelsArray);
            boolean newNeverNull = !newRefNode.isNull() && !anyNull(vertexLabelsArray);
            return visitor.visit(copyTagsInto(
                    new GlobalVertexLabelsAccess(newRefNode, vertexLabelsArray, newAlwaysNull, newNeverNull)
            ));
        });
    }

    @Override
    public AbstractLeafNode clone() {
        // The clone keeps a cloned ref and the same label arrays. The null flags are derived the
        // same way as on the ref-only modify path.
        RefNode clonedRef = this.refNode.clone();
        boolean cloneAlwaysNull = clonedRef.isNull() || allNull(vertexLabelsArray);
        boolean cloneNeverNull = !clonedRef.isNull() && !anyNull(vertexLabelsArray);
        return new GlobalVertexLabelsAccess(clonedRef, vertexLabelsArray, cloneAlwaysNull, cloneNeverNull);
    }

    @Override
    public Set<RefType> getRefType() {
        return this.refNode.getRefType();
    }

    @Override
    public String dumpTree(String indent) {
        String result = indent + "GlobalVertexLabelsAccess[\n";
        result = result + this.refNode.dumpTree(indent + '\t');
        result = result + '\n' + indent + ']';
        return result;
    }

    @Override
    public String toString() {
        // This is a short textual form for logs, distinct from the indented dumpTree output.
        return refNode + ".globalLabelAccess";
    }

    @Override
    public final Set<String> evaluateUnsureStringSet(EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        // A table with no label property yields null; otherwise the set is read at the vertex id
        // the ref evaluates to.
        return (vertexLabelsArray[tableId] == null) ? null
                : vertexLabelsArray[tableId].GET(refNode.evaluateId(context));
    }

    @Override
    public final Set<String> evaluateStringSet(EvaluationContext context) {
        int tableId = refNode.evaluateTableId(context);
        // There is no empty-slot check here, so this path relies on the neverNull case, where
        // every slot holds labels.
        return vertexLabelsArray[tableId].GET(refNode.evaluateId(context));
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
