/*
 * Computes the out-degree of the vertex a RefNode points at, reading from the table that the ref's
 * table id selects at evaluation time. A degree is taken from the cached per-table degree arrays
 * first, then from the per-table vertex tables, and finally from the evaluation context when
 * neither array exists. getValidFormats names ADJ_LIST as the single valid format, unlike the
 * in-degree node, which names none.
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

public final class GlobalizedOutDegreeCallNode extends AbstractGlobalizedDegreeCallNode {

    public GlobalizedOutDegreeCallNode(RefNode ref, GmVertexTable[] vertexTables, LongArray[] degreeCaches) {
        // Flags false/false leave nullness undecided.
        this(ref, vertexTables, degreeCaches, false, false);
    }

    public GlobalizedOutDegreeCallNode(RefNode ref, GmVertexTable[] vertexTables, LongArray[] degreeCaches,
            boolean alwaysNull, boolean neverNull) {
        super(ref, vertexTables, degreeCaches, alwaysNull, neverNull);
    }

    @Override
    protected Set<Format> getValidFormats() {
        return Collections.singleton(Format.ADJ_LIST);
    }

    @Override
    public GlobalizedOutDegreeCallNode clone() {
        // Only the ref is cloned; the degree caches and vertex tables are shared with this node,
        // and the null flags go back to false.
        return new GlobalizedOutDegreeCallNode(this.ref.clone(), vertexTables, degreeCaches);
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        // Each branch ref produced by the visitor gets its own copy of this node, built without
        // null flags.
        return tryModify(visitor, ref, branchRef -> (GlobalizedOutDegreeCallNode) copyTagsInto(
                new GlobalizedOutDegreeCallNode((RefNode) branchRef, vertexTables, degreeCaches)
        )).flatMapLeft(l -> {
            RefNode newRef = (RefNode) l;
            assertSameNodeType(newRef, FilterNodeType.REF);
            // The copy inherits always-null and never-null from the rewritten ref, as a missing
            // vertex means a missing degree.
            boolean newAlwaysNull = newRef.isAlwaysNull();
            boolean newNeverNull = newRef.isNeverNull();
            return visitor.visit(copyTagsInto(
                    new GlobalizedOutDegreeCallNode(newRef, vertexTables, degreeCaches, newAlwaysNull, newNeverNull)
            ));
        });
    }

    @Override
    public String toString() {
        return ref + ".GlobalizedOutDegree()";
    }

    @Override
    public String dumpTree(String indent) {
        String result = indent + "GlobalizedOutDegreeCall[\n";
        result = result + this.ref.dumpTree(indent + '\t');
        result = result + '\n' + indent + "\tOUTDEGREE\n";
        result = result + indent + ']';
        return result;
    }

    @Override
    protected long evaluateDegreeForVertex(EvaluationContext context, int vertex) {
        // Precedence is cache, then table, then context; for example, with both arrays set, the
        // cache value for table id t at the vertex is returned and the tables are not consulted.
        if (degreeCaches != null) {
            return degreeCaches[ref.evaluateTableId(context)].get(vertex);
        } else if (vertexTables != null) {
            return vertexTables[ref.evaluateTableId(context)].outDegree(vertex);
        } else {
            // The context fallback passes the node ref type together with the same table id and
            // vertex.
            return context.getOutDegree(RefType.NODE, ref.evaluateTableId(context), vertex);
        }
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }
}
