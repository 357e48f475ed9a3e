/*
 * Parses algorithm metadata from JSON that describes a procedure, its generated files, three
 * arguments and information per graph, and checks what the getters report. It also checks that
 * loading the same text from a file URI gives an equal object, while a missing file raises
 * FileNotFoundException.
 */
package oracle.pgx.runtime.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import oracle.pgx.common.types.ArgumentType;
import oracle.pgx.common.types.ReturnType;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SmAlgorithmMetaDataTest {

  /**
   * A single graph "G" has graph_information with node_labels true and edge_label false; the third
   * argument is a double output bound to G on nodes, and no external methods are listed.
   */
  private static final String JSON = "{\"procedure_name\": \"pagerank\", \"parallelism\": true, \"return_type\": \"int\","
      + " \"generated_files\": [\"Pagerank.class\"],"
      + " \"arguments\": ["
      + "  {\"name\": \"G\", \"generated_name\": \"g\", \"in_out\": \"input\", \"type\": \"graph\","
      + "   \"generated_type\": \"GmGraph\"},"
      + "  {\"name\": \"max\", \"generated_name\": \"max\", \"in_out\": \"input\", \"type\": \"int\","
      + "   \"generated_type\": \"int\"},"
      + "  {\"name\": \"rank\", \"generated_name\": \"rank\", \"in_out\": \"output\", \"type\": \"double\","
      + "   \"generated_type\": \"GmDoubleProperty\", \"binding\": \"G\", \"node_edge\": \"node\","
      + "   \"content_type\": {\"type\": \"double\", \"generated_type\": \"double\"}}],"
      + " \"graph_information\": [{\"graph_name\": \"G\", \"reverse_edges\": true, \"DFS\": false, \"BFS\": true,"
      + "   \"MS-BFS\": false, \"segment_index_store\": false, \"graph_nature\": \"directed\","
      + "   \"node_labels\": true, \"edge_label\": false}]}";

  @Test
  void createFromJsonStringAndUri(@TempDir Path dir) throws Exception {
    SmAlgorithmMetaData metaData = SmAlgorithmMetaData.createFromJsonString(JSON);
    assertEquals("pagerank", metaData.getProcedureName());
    assertTrue(metaData.isParallelism());
    // The JSON return type "int" maps to ReturnType.INTEGER.
    assertEquals(ReturnType.INTEGER, metaData.getReturnType());
    assertEquals(List.of("Pagerank.class"), metaData.getGeneratedFiles());
    List<MetaArgument> arguments = metaData.getArguments();
    assertEquals(List.of("G", "max", "rank"), arguments.stream().map(MetaArgument::getName).toList());
    // The argument type depends on the kind asked for: the int input maps to INT_IN, and the
    // double output on nodes maps to NODE_PROPERTY.
    assertEquals(ArgumentType.GRAPH, arguments.get(0).getMetaType().getArgumentType(ArgumentKind.INPUT));
    assertEquals(ArgumentType.INT_IN, arguments.get(1).getMetaType().getArgumentType(ArgumentKind.INPUT));
    assertEquals(ArgumentType.NODE_PROPERTY, arguments.get(2).getMetaType().getArgumentType(ArgumentKind.OUTPUT));
    assertTrue(metaData.hasVertexLabels("G"));
    assertFalse(metaData.hasEdgeLabel("G"));
    // Label queries for a graph name without graph_information, such as "H", are refused.
    assertThrows(IllegalArgumentException.class, () -> metaData.hasVertexLabels("H"));
    assertTrue(metaData.getExternalMethodsInfo().isEmpty());

    Path file = Files.writeString(dir.resolve("pagerank.json"), JSON, StandardCharsets.UTF_8);
    // A fresh object is parsed from the file, so this comparison goes through equals rather than
    // identity.
    assertEquals(metaData, SmAlgorithmMetaData.createFromURI(file.toUri()));
    assertThrows(java.io.FileNotFoundException.class,
        () -> SmAlgorithmMetaData.createFromURI(dir.resolve("missing.json").toUri()));
  }
}
