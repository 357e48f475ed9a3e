package oracle.pgx.runtime.subgraphmatch;

import static oracle.pgx.runtime.subgraphmatch.QueryTestUtil.*;

import java.util.List;
import java.util.Set;

import oracle.pgql.lang.ir.*;
import oracle.pgql.lang.ir.QueryExpression.Aggregation;
import oracle.pgql.lang.ir.QueryExpression.RelationalExpression;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.PatternMatchingSemantic;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import org.junit.jupiter.api.Test;

class SlipProbeTest {
  @Test
  void probe() throws Exception {
    PgxRuntime.start();
    GmGraphWithProperties g;
    try (GraphBuilder builder = new GraphBuilder()) {
      builder.addEdgeProperty("weight", PropertyType.DOUBLE, 0.0, IdType.LONG);
      builder.addVertex(1); builder.addVertex(2);
      long id = builder.addEdge((Object) 1, (Object) 2);
      builder.addEdgePropertyValue(0, id, 1.0);
      g = builder.buildGraphWithProperties();
    }
    QueryVertex a = new QueryVertex("a"), b = new QueryVertex("b"), x = new QueryVertex("x"), y = new QueryVertex("y");
    QueryEdge p = edge("p", x, y);
    QueryPath path = new QueryPath(a, b, "path", List.of(x, y), List.<VertexPairConnection>of(p), Set.of(), 1, -1, PathFindingGoal.SHORTEST, 1);
    QueryExpression weight = new Aggregation.AggrSum(false, prop(p, "weight"));
    Q q = new Q().match(a, b, path).where(new RelationalExpression.Less(weight, str("x"))).select(weight);
    try {
      System.out.println("PROBE rows " + run(g, q.build(), PatternMatchingSemantic.HOMOMORPHISM));
    } catch (Throwable t) {
      System.out.println("PROBE threw " + t);
      t.printStackTrace(System.out);
    } finally {
      PgxRuntime.shutdown();
    }
  }
}
