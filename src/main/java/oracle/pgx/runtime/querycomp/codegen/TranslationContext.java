/*
 * Bundles what one PGQL query translation into a plan needs. It holds the subgraph-match context,
 * the plan being built, the query and the slot register to build on. It also records which query
 * variables later steps still read, whether all vertices or all edges are required, and whether
 * strict schema mode is on.
 */
package oracle.pgx.runtime.querycomp.codegen;

import java.util.HashSet;
import java.util.Set;

import oracle.pgql.lang.ir.GraphQuery;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgx.runtime.queryplan.QueryPlan;
import oracle.pgx.runtime.subgraphmatch.SubgraphMatchContext;
import oracle.pgx.runtime.udf.UdfManager;

/**
 * A context object for query translation, basically a collection of various parameters that are needed to translate a
 * pgql query into a plan.
 */
class TranslationContext {
  final SubgraphMatchContext subgraphMatchContext;
  final QueryPlan plan;
  /**
   * Variables that operators after the current one still read; the short constructor starts it as
   * an empty, mutable HashSet.
   */
  final Set<QueryVariable> varsUsedLaterOn;
  final boolean needAllVertices;
  final boolean needAllEdges;
  final GraphQuery query;
  final SlotRegister existingSlotRegister;
  final boolean strictSchemaMode;

  /**
   * The only non-final field, false after construction, so code in this package can switch it
   * while a translation is under way.
   */
  boolean pathContext;

  TranslationContext(SubgraphMatchContext subgraphMatchContext, QueryPlan plan, Set<QueryVariable> varsUsedLaterOn,
      boolean needAllVertices, boolean needAllEdges, GraphQuery query, SlotRegister existingSlotRegister, boolean strictSchemaMode) {
    this.subgraphMatchContext = subgraphMatchContext;
    this.plan = plan;
    this.varsUsedLaterOn = varsUsedLaterOn;
    this.needAllVertices = needAllVertices;
    this.needAllEdges = needAllEdges;
    this.query = query;
    this.existingSlotRegister = existingSlotRegister;
    this.pathContext = false;
    this.strictSchemaMode  = strictSchemaMode;
  }

  /**
   * Shorter form for a translation with no plan yet: plan is null, varsUsedLaterOn is empty, and
   * neither all vertices nor all edges are required.
   */
  TranslationContext(SubgraphMatchContext subgraphMatchContext, GraphQuery graphQuery, SlotRegister existingSlotRegister, boolean strictSchemaMode) {
    this(subgraphMatchContext, null, new HashSet<>(), false, false, graphQuery, existingSlotRegister, strictSchemaMode);
  }

  /**
   * Delegates to the subgraph-match context, so that context must be non-null when this is called.
   */
  UdfManager getUdfManager(){
      return subgraphMatchContext.getUdfManager();
  }

}
