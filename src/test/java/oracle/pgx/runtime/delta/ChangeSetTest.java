/*
 * Tests that change sets built against a small keyed graph can be applied as a new snapshot or in
 * place, converted to and from whole graphs, reversed, merged, and read through a delta view
 * without rebuilding. Each test starts from a fresh graph() with four labelled vertices carrying
 * an integer property "v" and five weighted, labelled edges, and CONFIG declares the same schema
 * for the change set code. describe() renders any result as sorted text, so results are compared
 * against ORIGINAL or strings derived from it. The runtime is started once before all tests and
 * shut down after them.
 */
package oracle.pgx.runtime.delta;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.FileGraphConfig;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.PgxRuntime;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetBuilder;
import oracle.pgx.runtime.delta.changeset.ChangeSetUtils;
import oracle.pgx.runtime.delta.gmgraphwithdelta.GmGraphWithDeltaBuilderFromChangeset;
import oracle.pgx.runtime.delta.update.ChangeSetUpdateFactory;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDelta;
import oracle.pgx.runtime.gmgraphwithdelta.GmGraphWithDeltaWithProperties;
import oracle.pgx.runtime.graphconstruction.GraphBuilder;
import oracle.pgx.runtime.property.GmDoubleProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ChangeSetTest {

  private static final DataStructureFactory DSF = DataStructureFactoryUtils.ON_HEAP_FACTORY;

  /** Edges: key, source, destination, weight, label. */
  private static final Object[][] EDGES = {
      {100L, 0, 1, 1.0, "a"}, {101L, 0, 2, 2.0, "b"}, {102L, 1, 2, 3.0, "a"}, {103L, 2, 0, 4.0, "b"},
      {104L, 3, 0, 5.0, "a"}};

  /**
   * Declares the same vertex and edge properties and labels that graph() builds; change set
   * builders are created from it, and a property name it does not declare, such as "nope", is
   * refused.
   */
  private static final GraphConfig CONFIG = new FileGraphConfig(Map.of(
      FileGraphConfig.Field.VERTEX_PROPS, List.of(property("v", "integer")),
      FileGraphConfig.Field.EDGE_PROPS, List.of(property("w", "double")),
      FileGraphConfig.Field.HAS_EDGE_LABEL, true,
      FileGraphConfig.Field.HAS_VERTEX_LABELS, true));

  /**
   * Expected describe() output of an untouched graph(). Tests derive other expectations by string
   * replacement on it, which works because each replaced piece, such as "1:10" or "5.0", occurs
   * only once.
   */
  private static final String ORIGINAL = "0:0:[even] 1:10:[odd] 2:20:[even] 3:30:[odd] | 0>1#100:1.0:a "
      + "0>2#101:2.0:b 1>2#102:3.0:a 2>0#103:4.0:b 3>0#104:5.0:a";

  @BeforeAll
  static void start() {
    PgxRuntime.start();
  }

  @AfterAll
  static void shutdown() {
    PgxRuntime.shutdown();
  }

  private static GraphPropertyConfig property(String name, String type) {
    return GraphPropertyConfig.parse(Map.of("name", name, "type", type), true, null);
  }

  static GmGraphWithProperties graph() throws Exception {
    try (GraphBuilder builder = new GraphBuilder(true, true, true)) {
      builder.addVertexProperty("v", PropertyType.INTEGER, 0, IdType.INTEGER);
      builder.addEdgeProperty("w", PropertyType.DOUBLE, 0.0, IdType.LONG);
      for (int v = 0; v < 4; v++) {
        // addVertex(v) returns the vertex id that gets property 0 ("v") set to ten times the key,
        // so key 3 carries 30; the next line labels even keys "even" and odd keys "odd".
        builder.addVertexPropertyValue(0, builder.addVertex(v), (Object) (v * 10));
        builder.addVertexLabelsValue(v, Set.of(v % 2 == 0 ? "even" : "odd"));
      }
      for (Object[] e : EDGES) {
        // Each row adds an edge by key between the source and destination keys; the returned id
        // then indexes edge property 0 ("w") and the edge label.
        long id = builder.addEdge(e[0], e[1], e[2]);
        builder.addEdgePropertyValue(0, id, e[3]);
        builder.addEdgeLabelValue(id, (String) e[4]);
      }
      return builder.buildGraphWithProperties();
    }
  }

  /**
   * @return "vertices | edges": each vertex as key:v:labels, each edge as src>dst#key:w:label, sorted
   */
  static String describe(GmGraphWithProperties gwp) {
    GmGraph g = gwp.getGraph();
    GmProperty<?> v = gwp.getVertexPropertyByName("v");
    GmProperty<?> w = gwp.getEdgePropertyByName("w");
    Set<String> vertices = new TreeSet<>();
    Set<String> edges = new TreeSet<>();
    // Vertices are walked by internal id, but the TreeSets sort the rendered strings, so graphs
    // with the same keys and values describe equally whatever their id order.
    for (int n = 0; n < g.numNodes(); n++) {
      // Labels are copied into a TreeSet so that several labels print in a fixed order, e.g.
      // "[even, new]".
      vertices.add(g.vertexIdToKey(n) + ":" + v.GET(n) + ":" + new TreeSet<>(gwp.getVertexLabels().GET(n)));
      // Out-edges of n occupy indices begin(n) up to begin(n + 1); nodeIdx(e) gives the
      // destination. For example, vertex 0 of graph() yields "0>1#100:1.0:a" and "0>2#101:2.0:b".
      for (long e = g.begin(n); e < g.begin(n + 1); e++) {
        edges.add(g.vertexIdToKey(n) + ">" + g.vertexIdToKey(g.nodeIdx(e)) + "#" + g.edgeId2Key(e) + ":" + w.GET(e)
            + ":" + gwp.getEdgeLabel().GET(e));
      }
    }
    return String.join(" ", vertices) + " | " + String.join(" ", edges);
  }

  private static ChangeSetBuilder changes(GmGraphWithProperties g) {
    // Mixed changes: vertex 9 with v 90 and label "new", edge 200 from 9 to 0 with weight 9.5 and
    // label "z", weight 30.0 on edge 102, label "c" on edge 101, removal of edge 100 and of vertex
    // 1's "odd" label, and removal of vertex 3, whose edge 104 vanishes with it.
    return ChangeSetBuilder.create(g.getGraph(), CONFIG)
        .addVertex(9).setVertexPropertyValue(9, "v", 90).addVertexLabel(9, "new")
        .addEdge(200L, 9, 0).setEdgePropertyValue(200L, 9, 0, "w", 9.5).setEdgeLabel(200L, 9, 0, "z")
        .setEdgePropertyValue(102L, 1, 2, "w", 30.0).setEdgeLabel(101L, 0, 2, "c")
        .removeEdge(100L, 0, 1).removeVertexLabel(1, "odd").removeVertex(3);
  }

  @Test
  void changeSetAppliedAsNewSnapshot() throws Exception {
    GmGraphWithProperties g = graph();
    // A change set that adds and removes elements yields a new graph without any flag, so g still
    // describes as ORIGINAL afterwards.
    GmGraphWithProperties updated = ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes(g).build());
    assertEquals("0:0:[even] 1:10:[] 2:20:[even] 9:90:[new] | 0>2#101:2.0:c 1>2#102:30.0:a 2>0#103:4.0:b "
        + "9>0#200:9.5:z", describe(updated));
    assertEquals(ORIGINAL, describe(g));
  }

  @Test
  void removingVerticesWithPendingEdgeChangesAndClearingALabel() throws Exception {
    GmGraphWithProperties g = graph();
    // Edges 101 and 103 both touch vertex 2, so removing the vertex drops them, even though one is
    // removed explicitly and the other has a pending weight change.
    ChangeSet changes = ChangeSetBuilder.create(g.getGraph(), CONFIG).removeEdge(103L, 2, 0)
        .setEdgePropertyValue(101L, 0, 2, "w", 20.0).removeVertex(2).build();
    // clearEdgeLabel is called on the built ChangeSet; edge 100 then has an empty label, hence the
    // trailing colon in "0>1#100:1.0:".
    changes.clearEdgeLabel(100L, 0, 1);
    assertEquals("0:0:[even] 1:10:[odd] 3:30:[odd] | 0>1#100:1.0: 3>0#104:5.0:a",
        describe(ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes)));
  }

  @Test
  void modifyOnlyChangeSetAppliedInPlaceUnlessASnapshotIsForced() throws Exception {
    GmGraphWithProperties g = graph();
    ChangeSet changes = ChangeSetBuilder.create(g.getGraph(), CONFIG)
        .setVertexPropertyValue(1, "v", 11).setEdgePropertyValue(104L, 3, 0, "w", 50.0).build();
    String expected = ORIGINAL.replace("1:10", "1:11").replace("5.0", "50.0");
    // true forces a new snapshot even for a modify-only change set, so g keeps its old values.
    assertEquals(expected, describe(ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes, true)));
    assertEquals(ORIGINAL, describe(g));
    // Even an empty change set yields a distinct graph object with the same content.
    GmGraphWithProperties copy = ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, new ChangeSet());
    assertNotSame(g, copy);
    assertEquals(ORIGINAL, describe(copy));

    // Without the flag, the modify-only change set is applied to g itself, so g now shows v 11 and
    // weight 50.0 too.
    assertEquals(expected, describe(ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes)));
    assertEquals(expected, describe(g));
  }

  @Test
  void graphToChangeSetAndBackAndUndo() throws Exception {
    GmGraphWithProperties g = graph();
    // One vertex change per vertex and one edge change per edge: 4 and 5 here. The graph rebuilt
    // from them is the first element of the returned pair.
    ChangeSet all = ChangeSetUtils.convertGraphToChangeSet(g, CONFIG);
    assertEquals(4, all.getNumVertexChanges());
    assertEquals(5, all.getNumEdgeChanges());
    assertEquals(ORIGINAL, describe(ChangeSetUtils.createGraphFromChangeSet(DSF, all).getFirst()));

    ChangeSet changes = changes(g).build();
    // The undo set is derived from g before the changes are applied; applying it to the updated
    // graph restores vertex 3, its edge 104 and every old value.
    ChangeSet undo = ChangeSetUtils.reverseChangeSet(changes, g, CONFIG);
    GmGraphWithProperties updated = ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes);
    assertEquals(ORIGINAL, describe(ChangeSetUpdateFactory.applyChangeSet(updated, CONFIG, undo)));
  }

  /** @return the edges of the delta view as src>dst:w forwards, then as src>dst backwards */
  private static String view(GmGraphWithProperties g, ChangeSet changes) {
    // Builds a delta view over g rather than a new graph; this false is the flag set to true in
    // the undirected test.
    GmGraphWithDeltaWithProperties view = new GmGraphWithDeltaBuilderFromChangeset(g, changes, false, 0.5,
        CONFIG.getEdgeProps(), DSF).build();
    GmGraphWithDelta delta = (GmGraphWithDelta) view.getGraph();
    Set<String> out = new TreeSet<>();
    Set<String> in = new TreeSet<>();
    for (int n = 0; n < delta.numNodes(); n++) {
      Object key = delta.vertexIdToKey(n);
      // Out-neighbours are visited with the value of the view's first edge property, "w", and
      // printed as src>dst:w.
      delta.iterateWithProperty(n, (GmDoubleProperty) view.getEdgeProps().get(0),
          (nbr, idx, w) -> out.add(key + ">" + delta.vertexIdToKey(nbr) + ":" + w));
      // Reverse neighbours are printed as nbr>key, which is forward direction, so this set lists
      // the same edges as the first one without weights.
      delta.iterateNeighborsRev(n, (nbr, idx) -> in.add(delta.vertexIdToKey(nbr) + ">" + key));
    }
    return out + " " + in;
  }

  @Test
  void deltaGraphView() throws Exception {
    GmGraphWithProperties g = graph();
    // Removing vertex 1 takes away edge 102 as well as the explicitly removed edge 100, in both
    // directions, while the new edge 9>0 appears with weight 9.5.
    assertEquals("[0>2:2.0, 2>0:4.0, 3>0:5.0, 9>0:9.5] [0>2, 2>0, 3>0, 9>0]", view(g,
        ChangeSetBuilder.create(g.getGraph(), CONFIG).addVertex(9).addEdge(200L, 9, 0)
            .setEdgePropertyValue(200L, 9, 0, "w", 9.5).removeEdge(100L, 0, 1).removeVertex(1).build()));
    assertEquals("[0>1:1.0, 1>2:3.0, 2>0:4.0, 3>0:5.0] [0>1, 1>2, 2>0, 3>0]", view(g,
        ChangeSetBuilder.create(g.getGraph(), CONFIG).removeEdge(101L, 0, 2).build()));
    // Removing vertex 1 alone drops both of its edges, 100 and 102.
    assertEquals("[0>2:2.0, 2>0:4.0, 3>0:5.0] [0>2, 2>0, 3>0]", view(g,
        ChangeSetBuilder.create(g.getGraph(), CONFIG).removeVertex(1).build()));
  }

  @Test
  void laterEdgeChangeWithoutLabelKeepsTheEarlierLabel() throws Exception {
    GmGraphWithProperties g = graph();
    // apply merges the second change set into the first; the later change to edge 102 sets only
    // its weight, so the earlier label "k" survives, giving "30.0:k".
    ChangeSet changes = new ChangeSet().setEdgeLabel(102L, 1, 2, "k")
        .apply(new ChangeSet().setEdgePropertyValue(102L, 1, 2, "w", 30.0));
    assertEquals(ORIGINAL.replace("3.0:a", "30.0:k"),
        describe(ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, changes)));
    assertEquals(ORIGINAL, describe(g));
  }

  @Test
  void undirectedDeltaGraphViewShowsChangedEdgesFromBothEnds() throws Exception {
    GmGraphWithProperties g = graph();
    ChangeSet changes = ChangeSetBuilder.create(g.getGraph(), CONFIG).addVertex(9).addEdge(200L, 9, 1)
        .removeEdge(101L, 0, 2).build();
    GmGraphWithDelta delta = (GmGraphWithDelta) new GmGraphWithDeltaBuilderFromChangeset(g, changes, true, 0.5,
        CONFIG.getEdgeProps(), DSF).build().getGraph();
    List<String> edges = new ArrayList<>();
    for (int n = 0; n < delta.numNodes(); n++) {
      Object key = delta.vertexIdToKey(n);
      delta.iterateNeighbors(n, nbr -> edges.add(key + "-" + delta.vertexIdToKey(nbr)));
    }
    // A sorted list keeps duplicates, so each edge must appear exactly once from each of its ends.
    Collections.sort(edges);
    // Edge 101 is removed, but "0-2" and "2-0" remain because of edge 103 (2>0); the new edge 200
    // shows as "1-9" and "9-1".
    assertEquals("[0-1, 0-2, 0-3, 1-0, 1-2, 1-9, 2-0, 2-1, 3-0, 9-1]", edges.toString());
    assertEquals(ORIGINAL, describe(g));
  }

  @Test
  void changesOnMissingKeysAndIdentityKeyedGraphsAreRefused() throws Exception {
    GmGraphWithProperties g = graph();
    ChangeSetBuilder builder = ChangeSetBuilder.create(g.getGraph(), CONFIG);
    // Key 7 is not a vertex of g.
    assertThrows(IllegalArgumentException.class, () -> builder.setVertexPropertyValue(7, "v", 1));
    // Edge 100 exists only as 0>1, so the reversed endpoints are refused.
    assertThrows(IllegalArgumentException.class, () -> builder.removeEdge(100L, 1, 0));
    assertThrows(IllegalArgumentException.class, () -> builder.setEdgePropertyValue(999L, 0, 1, "w", 1.0));
    assertThrows(IllegalArgumentException.class, () -> builder.setVertexPropertyValue(0, "nope", 1));
    // Once vertex 3 is removed in the same builder, later changes to it are refused as for a
    // missing key.
    builder.removeVertex(3);
    assertThrows(IllegalArgumentException.class, () -> builder.setVertexPropertyValue(3, "v", 1));

    // Built without explicit keys; dropping the vertex key mapping below leaves the graph
    // identity-keyed.
    try (GraphBuilder keyless = new GraphBuilder()) {
      keyless.addVertex();
      keyless.addVertex();
      keyless.addEdge(0, 1);
      GmGraphWithProperties identity = keyless.buildGraphWithProperties();
      identity.getGraph().getMainVertexTable().dropVertexKeyMapping();
      assertThrows(IllegalArgumentException.class,
          () -> ChangeSetBuilder.create(identity.getGraph(), CONFIG).addVertex("x"));
      // A ChangeSet made without a builder is not checked against any graph, so the refusal comes
      // only when it is applied.
      ChangeSet changes = new ChangeSet().addVertex(5);
      assertThrows(UnsupportedOperationException.class,
          () -> ChangeSetUpdateFactory.applyChangeSet(identity, CONFIG, changes));
    }
  }

  /** After optimize all four vertices share one stored label set; a label added to vertex 0 stays on 0. */
  @Test
  void labelAddedToOneVertexOfALabelSetStoredOnce() throws Exception {
    GmGraphWithProperties g = graph();
    // Moves vertices 1 and 3 from "odd" to "even", so all four vertices carry the same label set.
    ChangeSet allEven = ChangeSetBuilder.create(g.getGraph(), CONFIG).removeVertexLabel(1, "odd")
        .addVertexLabel(1, "even").removeVertexLabel(3, "odd").addVertexLabel(3, "even").build();
    GmGraphWithProperties even = ChangeSetUpdateFactory.applyChangeSet(g, CONFIG, allEven, true);
    // optimize runs on the forced copy, so g is left as it was.
    even.getMainVertexTable().optimize();
    String expected = ORIGINAL.replace("odd", "even");
    ChangeSet changes = ChangeSetBuilder.create(even.getGraph(), CONFIG).addVertexLabel(0, "new").build();
    // Only vertex 0 gains "new", and the next check shows that the snapshot even keeps all of its
    // old labels.
    assertEquals(expected.replace("0:0:[even]", "0:0:[even, new]"),
        describe(ChangeSetUpdateFactory.applyChangeSet(even, CONFIG, changes, true)));
    assertEquals(expected, describe(even));
  }

  /** With a large omega vertex 0 merges its old and changed neighbours on the fly, given as vertex ids. */
  @Test
  void deltaGraphNeighboursMergedOnTheFlyWithTheirWeights() throws Exception {
    GmGraphWithProperties g = graph();
    ChangeSet changes = ChangeSetBuilder.create(g.getGraph(), CONFIG).addVertex(9).addEdge(200L, 0, 9)
        .setEdgePropertyValue(200L, 0, 9, "w", 9.5).removeVertex(1).build();
    GmGraphWithDeltaWithProperties view = new GmGraphWithDeltaBuilderFromChangeset(g, changes, false, 10.0,
        CONFIG.getEdgeProps(), DSF).build();
    GmGraphWithDelta delta = (GmGraphWithDelta) view.getGraph();
    Set<String> out = new TreeSet<>();
    // iterateWithProperty takes and reports vertex ids, so keys are turned into ids with
    // vertexKeyToId on both sides of the check.
    delta.iterateWithProperty(delta.vertexKeyToId(0), (GmDoubleProperty) view.getEdgeProps().get(0),
        (nbr, idx, w) -> out.add(nbr + ":" + w));
    // Edge 100 goes with removed vertex 1, edge 101 to vertex 2 stays with 2.0, and new edge 200
    // to vertex 9 brings 9.5.
    assertEquals(Set.of(delta.vertexKeyToId(2) + ":2.0", delta.vertexKeyToId(9) + ":9.5"), out);
  }
}
