/*
 * Holds, in final fields set once by the constructor, what filter translation needs. That is the
 * match context, the slot register, the vertex and two edges newly bound at the current step, the
 * query, and two mode flags. CodeGeneratorUtil.getRefType compares variables with newVertex,
 * newEdge1 and newEdge2 by identity and otherwise falls back to slotRegister.
 */
package oracle.pgx.runtime.querycomp.codegen;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.udf.UdfManager;

/**
 * This class contains contextual information that is needed when a filter is translated into pgxSm instructions.
 */
public class FilterTranslationContext {

    final SubgraphMatchContext subgraphMatchContext;
    final SlotRegister slotRegister;
    final QueryVertex newVertex;
    final QueryEdge newEdge1;
    final QueryEdge newEdge2;
    final GraphQuery graphQuery;
    final boolean pathContext;
    final boolean strictSchemaMode;

    public FilterTranslationContext(SubgraphMatchContext subgraphMatchContext, SlotRegister slotRegister, QueryVertex newVertex, QueryEdge newEdge1, QueryEdge newEdge2, GraphQuery graphQuery, boolean pathContext, boolean strictSchemaMode) {
        this.subgraphMatchContext = subgraphMatchContext;
        this.slotRegister = slotRegister;
        this.newVertex = newVertex;
        this.newEdge1 = newEdge1;
        this.newEdge2 = newEdge2;
        this.graphQuery = graphQuery;
        this.pathContext = pathContext;
        this.strictSchemaMode = strictSchemaMode;
    }

    /**
     * The UDF manager is read from the match context on each call rather than being stored.
     */
    UdfManager getUdfManger() {
        return subgraphMatchContext.getUdfManager();
    }
}
