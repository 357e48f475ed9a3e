/*
 * Holds the metadata of a compiled algorithm procedure. It is built by parsing a JSON document,
 * given either as a string or read from a URI through VirtualFileManager. The parser reads three
 * required fields, then maps each element of four optional fields into generated file names,
 * MetaArgument, GraphInformation and ExternalMethodInformation objects, using an empty collection
 * when a field is absent. The collections are stored as passed in, not copied, and the getters
 * return them directly. hasVertexLabels and hasEdgeLabel look up one graph's information by name.
 */
package oracle.pgx.runtime.metadata;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;

import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.Spliterator;
import java.util.Spliterators;
import java.util.function.Function;
import java.util.stream.Collector;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;

import oracle.pgx.common.types.ReturnType;
import oracle.pgx.common.util.JsonUtil;
import oracle.pgx.metadata.AlgorithmMetaData;
import oracle.pgx.vfs.VirtualFileManager;

import org.apache.commons.io.IOUtils;

/**
 * Meta Data object of an algorithm.
 *
 */
public final class SmAlgorithmMetaData implements AlgorithmMetaData {

  /**
   * The procedure name to be executed.
   */
  private final String procedureName;

  /**
   * This flag comes from the constructor and is false in the shorter overloads. It is left out of
   * equals and hashCode, so two instances that differ only in this flag compare equal.
   */
  private final boolean legacyProgram;

  /**
   * The generated class path files.
   */
  private final List<String> generatedFiles;

  /**
   * Whether this procedure is parallelizable.
   */
  private final boolean parallelism;

  /**
   * The return type of this procedure.
   */
  private final ReturnType returnType;

  /**
   * Set of {@link GraphInformation}.
   */
  private final Set<GraphInformation> graphInformations;

  /**
   * Input and output arguments of this procedure.
   */
  private final List<MetaArgument> arguments;

  private final List<ExternalMethodInformation> externalMethodsInfo;

  /**
   * Same as the full constructor with legacyProgram set to false.
   */
  public SmAlgorithmMetaData(String procedureName, List<String> generatedFiles,
                             boolean parallelism, ReturnType returnType,
                             Set<GraphInformation> graphInformations,
                             List<MetaArgument> arguments,
                             List<ExternalMethodInformation> externalMethodInfo) {
    this(procedureName, false, generatedFiles, parallelism, returnType, graphInformations, arguments,
        externalMethodInfo);
  }

  public SmAlgorithmMetaData(String procedureName, boolean legacyProgram,
                             List<String> generatedFiles,
                             boolean parallelism, ReturnType returnType,
                             Set<GraphInformation> graphInformations,
                             List<MetaArgument> arguments,
                             List<ExternalMethodInformation> externalMethodInfo) {
    this.procedureName = procedureName;
    this.legacyProgram = legacyProgram;
    this.generatedFiles = generatedFiles;
    this.parallelism = parallelism;
    this.returnType = returnType;
    this.graphInformations = graphInformations;
    this.arguments = arguments;
    this.externalMethodsInfo = externalMethodInfo;
  }

  public static SmAlgorithmMetaData createFromJsonString(String jsonString)
      throws Exception {
    return createFromJsonString(jsonString, false);
  }

  /**
   * procedure_name, parallelism and return_type must be present, or get returns null and the
   * following call throws. JSON parse errors from the ObjectMapper propagate to the caller under
   * the declared Exception.
   */
  public static SmAlgorithmMetaData createFromJsonString(String jsonString, boolean legacyProgram)
      throws Exception {

    JsonNode rawMetaData = JsonUtil.OBJECT_MAPPER.readValue(jsonString, JsonNode.class);

    String procedureName = rawMetaData.get("procedure_name").asText();
    boolean parallelism = rawMetaData.get("parallelism").asBoolean();
    ReturnType returnType = ReturnType.parseReturnType(rawMetaData.get("return_type").asText());

    List<String> generatedFiles =
        mapAndCollectFromRawData(rawMetaData.get("generated_files"), JsonNode::asText,
            Collectors.toList());

    List<MetaArgument> arguments =
        mapAndCollectFromRawData(rawMetaData.get("arguments"), MetaArgument::createFromJsonNode,
            Collectors.toList());

    // Collected into a set, so entries that are equal collapse into one and document order is not
    // kept.
    Set<GraphInformation> graphInformation =
        mapAndCollectFromRawData(rawMetaData.get("graph_information"),
            GraphInformation::createFromJsonNode, Collectors.toSet());
    List<ExternalMethodInformation> externalMethodInfo =
        mapAndCollectFromRawData(rawMetaData.get("external_methods"),
            ExternalMethodInformation::createFromJsonNode, Collectors.toList());

    return new SmAlgorithmMetaData(procedureName, legacyProgram, generatedFiles, parallelism,
        returnType, graphInformation, arguments, externalMethodInfo);
  }

  /**
   * The collector decides the result collection type. An absent field is fed through the same
   * collector, so callers get an empty List or Set of the expected kind instead of null. For an
   * array node the mapper sees the elements in order. Jackson's iterator on an object node yields
   * its field values.
   */
  private static <C extends Collection<T>, T> C mapAndCollectFromRawData(JsonNode rawData, Function<JsonNode, T> mapper,
      Collector<T, ?, C> collector) {
    if (rawData == null) {
      return Stream.<T>empty().collect(collector);
    }
    return getStreamFromIterator(rawData.iterator()).map(mapper).collect(collector);
  }

  public static SmAlgorithmMetaData createFromURI(URI uri, boolean legacyProgram)
      throws Exception {
    // The whole stream is read into a String as UTF-8 and then parsed exactly like the string
    // form.
    return createFromJsonString(
        IOUtils.toString(VirtualFileManager.getInstance().getInputStream(uri.toString()), "UTF-8"),
        legacyProgram);
  }

  public static SmAlgorithmMetaData createFromURI(URI uri)
      throws Exception {
    return createFromURI(uri, false);
  }

  public boolean isLegacyProgram() {
    return legacyProgram;
  }

  @JsonProperty("procedure_name")
  public String getProcedureName() {
    return procedureName;
  }

  @JsonProperty("generated_files")
  public List<String> getGeneratedFiles() {
    return generatedFiles;
  }

  @JsonProperty("parallelism")
  public boolean isParallelism() {
    return parallelism;
  }

  @JsonProperty("return_type")
  public ReturnType getReturnType() {
    return returnType;
  }

  @JsonProperty("graph_information")
  public Set<GraphInformation> getGraphInformations() {
    return graphInformations;
  }

  @JsonProperty("arguments")
  public List<MetaArgument> getArguments() {
    return arguments;
  }

  @JsonProperty("external_methods")
  public List<ExternalMethodInformation> getExternalMethodsInfo() {
    return externalMethodsInfo;
  }

  private static Stream<JsonNode> getStreamFromIterator(Iterator<JsonNode> it) {
    // Wraps the iterator in a sequential, ordered stream of unknown size, so mapping keeps the
    // element order.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(it, Spliterator.ORDERED), false);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    // The class is final, so instanceof here behaves like an exact class check.
    if (!(o instanceof SmAlgorithmMetaData)) {
      return false;
    }

    SmAlgorithmMetaData that = (SmAlgorithmMetaData) o;

    return parallelism == that.parallelism && Objects
        .equals(procedureName, that.procedureName) && Objects
        .equals(generatedFiles, that.generatedFiles) && returnType == that.returnType && Objects
        .equals(graphInformations, that.graphInformations) && Objects
        .equals(arguments, that.arguments) && Objects
        .equals(externalMethodsInfo, that.externalMethodsInfo);
  }

  @Override
  public int hashCode() {
    return Objects.hash(procedureName, generatedFiles, parallelism, returnType, graphInformations,
        arguments, externalMethodsInfo);
  }

  /**
   * Throws IllegalArgumentException if no graph information has this name, as does hasEdgeLabel.
   */
  public boolean hasVertexLabels(String graphName) {
    return getGraphInformation(graphName).isHasVertexLabels();
  }

  public boolean hasEdgeLabel(String graphName) {
    return getGraphInformation(graphName).isHasEdgeLabel();
  }

  private GraphInformation getGraphInformation(String graphName) {
    // Returns the first match in the set's iteration order. If two entries share a name, which one
    // wins depends on that order.
    return graphInformations.stream()
        .filter(graphInformation -> graphInformation.getGraphName().equals(graphName)).findFirst()
        .orElseThrow(() -> new IllegalArgumentException("no graph named " + graphName + " found"));
  }
}
