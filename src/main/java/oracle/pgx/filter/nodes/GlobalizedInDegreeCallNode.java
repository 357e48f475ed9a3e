/*
 * Computes the in-degree of the vertex a RefNode points at, with the vertex table chosen per
 * evaluation through the ref's table id. evaluateDegreeForVertex picks its source in a fixed
 * order: the per-table degree caches if present, then the per-table vertex tables, and otherwise
 * the evaluation context. Modified and cloned copies share the same cache and table arrays and
 * only swap the ref. getValidFormats returns an empty set, whereas the out-degree node returns
 * ADJ_LIST.
 */
package oracle.pgx.filter.nodes;

import java.util.Collections;
import java.util.Set;

import oracle.pgx.common.Either;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class GlobalizedInDegreeCallNode extends AbstractGlobalizedDegreeCallNode {

    public GlobalizedInDegreeCallNode(RefNode ref, GmVertexTable[] vertexTables, LongArray[] degreeCaches) {
        // Both null flags start as false, meaning nullness is unknown.
        this(ref, vertexTables, degreeCaches, false, false);
    }

    public GlobalizedInDegreeCallNode(RefNode ref, GmVertexTable[] vertexTables, LongArray[] degreeCaches,
            boolean alwaysNull, boolean neverNull) {
        super(ref, vertexTables, degreeCaches, alwaysNull, neverNull);
    }

    @Override
    protected Set<Format> getValidFormats() {
        return Collections.emptySet();
    }

    @Override
    public GlobalizedInDegreeCallNode clone() {
        // The clone gets a cloned ref but shares the cache and table arrays, and it resets the
        // null flags to false instead of copying them.
        return new GlobalizedInDegreeCallNode(this.ref.clone(), vertexTables, degreeCaches);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // Branch copies are built without null flags; only the single-ref path below derives them.
        return tryModify(visitor, ref, branchRef -> (GlobalizedInDegreeCallNode) copyTagsInto(
                new GlobalizedInDegreeCallNode((RefNode) branchRef, vertexTables, degreeCaches)
        )).flatMapLeft(l -> {
            RefNode newRef = (RefNode) l;
            assertSameNodeType(newRef, FilterNodeType.REF);
            // Nullness follows the rewritten ref directly, since the degree depends only on which
            // vertex it points at.
            boolean newAlwaysNull = newRef.isAlwaysNull();
            boolean newNeverNull = newRef.isNeverNull();
            return visitor.visit(copyTagsInto(
                    new GlobalizedInDegreeCallNode(newRef, vertexTables, degreeCaches, newAlwaysNull, newNeverNull)
            ));
        });
    }

    @Override
    public String toString() {
        return ref + ".GlobalizedInDegree()";
    }


    @Override
    public String dumpTree(String indent) {
        String result = indent + "GlobalizedInDegreeCall[\n";
        result = result + this.ref.dumpTree(indent + '\t');
        result = result + '\n' + indent + "\tINDEGREE\n";
        result = result + indent + ']';
        return result;
    }

    @Override
    protected long evaluateDegreeForVertex(EvaluationContext context, int vertex) {
        // Caches take precedence even when vertex tables are also set; each source is indexed by
        // the ref's table id, so that id must be in range for whichever array is used.
        if (degreeCaches != null) {
            return degreeCaches[ref.evaluateTableId(context)].get(vertex);
        } else if (vertexTables != null) {
            return vertexTables[ref.evaluateTableId(context)].inDegree(vertex);
        } else {
            // With neither array supplied, the degree comes from the context, keyed by node ref
            // type, table id and vertex.
            return context.getInDegree(RefType.NODE, ref.evaluateTableId(context), vertex);
        }
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }
}
