/*
 * Collects the vertices of one vertex table during loading and turns them into a GmVertexTable.
 * Each vertex gets a dense int id from a VertexKeyMappingBuilder, either from an external key or,
 * for an anonymous vertex, the running count. Property values are stored per id through
 * PropertyBuilders addressed by the order in which properties were added. Labels go to a separate
 * string-set builder when label loading is on. build finalizes every property to the vertex count
 * and hands the key builder to the table, while listeners hear progress as vertices arrive.
 */
package oracle.pgx.runtime.graphconstruction;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.pgx.common.GmParseException;
import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.Node;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMappingBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VertexTableBuilder implements MemoryResource {

  private static final Logger LOG = LoggerFactory.getLogger(VertexTableBuilder.class);

  /**
   * Starting capacity passed to the key mapping builder: 1 << 16 = 65536.
   */
  private static final int INIT_SIZE = 1 << 16;
  private final DataStructureFactory dataStructureFactory;
  private VertexKeyMappingBuilder vertexKeyBuilder;
  /**
   * onVertexAdded walks this list after every new vertex, so it must not be null even when nobody
   * listens.
   */
  private final List<GraphBuilderListener> listeners;

  /**
   * Builders by name in insertion order; build finalizes from this map, so a repeated name leaves
   * only the later builder in the built table.
   */
  private final LinkedHashMap<String, PropertyBuilder<?>> vertexPropertyBuilder = new LinkedHashMap<>();
  /**
   * The same builders by position: a propertyId in the value methods is the index of the
   * addVertexProperty call that made it, counted from 0.
   */
  private final List<PropertyBuilder<?>> vertexPropertyBuilderList = new ArrayList<>();
  private PropertyBuilder<?> vertexLabelsParser;
  private final DateFormat dateFormat;
  private final boolean loadVertexLabels;

  /**
   * Number of distinct vertices added; it is also the next id of an anonymous vertex and the size
   * every property is finalized to.
   */
  private int vertexCount = 0;
  private final String vertexTableName;

  public VertexTableBuilder(
      String name,
      DataStructureFactory dataStructureFactory,
      IdType nodeKeyType,
      List<GraphBuilderListener> listener,
      DateFormat dateFormat
  ) {
    this(name, dataStructureFactory, nodeKeyType, listener, dateFormat, false);
  }

  /**
   * With loadVertexLabels set, labels are collected in a read-only string-set property defaulting
   * to Node.NO_VERTEX_LABELS; otherwise the label builder stays null.
   */
  public VertexTableBuilder(
      String name,
      DataStructureFactory dataStructureFactory,
      IdType nodeKeyType,
      List<GraphBuilderListener> listener,
      DateFormat dateFormat,
      boolean loadVertexLabels
  ) {
    this.vertexTableName = name;
    this.dataStructureFactory = dataStructureFactory;
    this.vertexKeyBuilder =
        VertexKeyMappingBuilder.createVertexKeyMappingBuilder(dataStructureFactory, nodeKeyType, INIT_SIZE);
    this.listeners = listener;
    this.dateFormat = dateFormat;
    this.loadVertexLabels = loadVertexLabels;
    if (loadVertexLabels) {
      vertexLabelsParser = PropertyBuilder.createPropertyBuilder(dataStructureFactory, PropertyType.RO_STRING_SET,
          Node.NO_VERTEX_LABELS, nodeKeyType, dateFormat);
    } else {
      vertexLabelsParser = null;
    }
  }

  public String getVertexTableName() {
    return vertexTableName;
  }

  public DateFormat getDateFormat() {
    return dateFormat;
  }

  /**
   * Named properties count too, e.g. after two properties of any name the next anonymous one is
   * anonymous_2.
   */
  private String getDefaultPropertyName() {
    return "anonymous_" + vertexPropertyBuilder.size();
  }

  public void addVertexProperty(PropertyType type, Object defaultValue, IdType vertexKeyType) throws GmParseException {
    addVertexProperty(getDefaultPropertyName(), type, defaultValue, vertexKeyType);
  }

  public void addVertexProperty(String propertyName, PropertyType type, Object defaultValue, IdType vertexKeyType)
      throws GmParseException {
    PropertyBuilder<?> builder =
        PropertyBuilder.createPropertyBuilder(dataStructureFactory, type, defaultValue, vertexKeyType, dateFormat);
    vertexPropertyBuilder.put(propertyName, builder);
    vertexPropertyBuilderList.add(builder);
  }

  public int getVertexCount() {
    return vertexCount;
  }

  public boolean hasVertex(Object key) {
    return vertexKeyBuilder.keyToIntId(key) != -1;
  }

  /**
   * Adds a vertex with no external key; its id is the current count and its key is that id.
   */
  public int addVertex() {
    int vertexId = vertexCount;
    // registered in both directions, so keyed vertices added later get the next id and the key
    // maps back to this vertex
    vertexKeyBuilder.addNodeKeyWithoutCheck(vertexId);
    vertexCount++;
    onVertexAdded(listeners, vertexCount);
    return vertexId;
  }

  /**
   * Lookup and insert run under one lock on the key builder, so two threads adding the same key
   * get one id and the count rises once; a known key returns its id without notifying listeners.
   */
  public int addVertex(Object key) {
    synchronized (vertexKeyBuilder) {
      int vertexId = vertexKeyBuilder.keyToIntId(key);
      if (vertexId == -1) {
        vertexId = vertexKeyBuilder.addNodeKey(key);
        // The count is raised before listeners are told, so they see the new total.
        vertexCount++;
        onVertexAdded(listeners, vertexCount);
      }

      return vertexId;
    }
  }

  /**
   * Parsing is delegated to the builder at position propertyId; an index outside the added
   * properties throws IndexOutOfBoundsException from the list.
   */
  public Object getVertexPropertyValueFor(int propertyId, String token) throws GmParseException {
    return vertexPropertyBuilderList.get(propertyId).getValueFor(token);
  }

  public void addVertexPropertyValue(int propertyId, int vertexId, String token) throws GmParseException {
    vertexPropertyBuilderList.get(propertyId).addPropertyValue(vertexId, token);
  }

  public void addVertexPropertyValue(int propertyId, int vertexId, Object value) throws GmParseException {
    vertexPropertyBuilderList.get(propertyId).addPropertyValue(vertexId, value);
  }

  public void addVertexLabelsValue(int vertexId, Set<String> labels) throws GmParseException {
    if (loadVertexLabels) {
      vertexLabelsParser.addPropertyValue(vertexId, labels);
    }
  }

  /**
   * The finally block drops every reference even if closing fails, so afterwards any method that
   * reaches the key builder throws NullPointerException.
   */
  public void close() {
    try {
      AutoCloseableHelper.closeAll(vertexPropertyBuilder.values(), Arrays.asList(vertexLabelsParser));
      vertexKeyBuilder.close();
    } finally {
      vertexKeyBuilder = null;
      vertexPropertyBuilder.clear();
      vertexPropertyBuilderList.clear();
      vertexLabelsParser = null;
    }
  }

  public GmVertexTable build() {
    Map<String, GmProperty<?>> vertexProps = new LinkedHashMap<>();
    GmVertexTable vertexTable = build(vertexProps);
    // The finalized properties are not returned, so they are released here.
    AutoCloseableHelper.closeAll(vertexProps.values());
    return vertexTable;
  }

  /**
   * The given map is filled with the finalized properties, so it must be mutable; the no-argument
   * overload passes a fresh mutable map.
   */
  public GmVertexTable build(Map<String, GmProperty<?>> vertexProps) {
    return build(vertexProps, null);
  }

  /**
   * The labels holder is filled only when it is non-null and labels were loaded; otherwise it is
   * left untouched.
   */
  public GmVertexTable build(Map<String, GmProperty<?>> vertexProps,
      ObjectHolder<GmSetProperty<String>> vertexLabels) {
    LOG.debug("Building VertexTable");
    LOG.debug("NumVertices: " + vertexCount);
    return buildVertexTable(vertexCount, vertexProps, vertexLabels);
  }


  private GmVertexTable buildVertexTable(int numVertices, Map<String, GmProperty<?>> vertexProps,
      ObjectHolder<GmSetProperty<String>> vertexLabels) {
    GmVertexTable vertexTable = new GmVertexTable(dataStructureFactory);
    vertexTable.overrideNumVertices(numVertices);

    finalizeVertexProperties(vertexProps);
    // A property whose value count differs from the vertex count only logs a warning; the table is
    // still built.
    for (GmProperty<?> prop : vertexProps.values()) {
      if (prop.size() != vertexTable.numVertices()) {
        LOG.warn("Size mismatch: Read {} property values for {} vertices", prop.size(), vertexTable.numVertices());
      }
    }
    if (vertexLabels != null && loadVertexLabels) {
      finalizeVertexLabels(vertexLabels);
    }

    vertexTable.overrideVertexKeyMapping(vertexKeyBuilder);
    return vertexTable;
  }

  private void finalizeVertexProperties(Map<String, GmProperty<?>> properties) {
    // Each builder is finalized to vertexCount values and stored under its name, in the order the
    // properties were added.
    for (Map.Entry<String, PropertyBuilder<?>> entry : vertexPropertyBuilder.entrySet()) {
      String propertyName = entry.getKey();
      PropertyBuilder<?> parser = entry.getValue();
      properties.put(propertyName, parser.finalizeProperty(vertexCount));
    }
  }

  private void finalizeVertexLabels(ObjectHolder<GmSetProperty<String>> vertexLabels) {
    // The cast holds because the label builder was created as PropertyType.RO_STRING_SET; build
    // reaches here only when labels are loaded.
    assert vertexLabelsParser != null;
    //noinspection unchecked
    vertexLabels.set((GmSetProperty<String>) vertexLabelsParser.finalizeProperty(vertexCount));
  }

  /**
   * A listener fires each time the count is a multiple of its frequency, e.g. frequency 1000 fires
   * at counts 1000, 2000 and so on; counts start at 1 because callers increment first.
   */
  public static void onVertexAdded(List<GraphBuilderListener> listeners, int vertexCount) {
    for (GraphBuilderListener listener : listeners) {
      if (vertexCount % listener.vertexCallbackFrequency == 0) {
        listener.onKVerticesLoaded(vertexCount);
      }
    }
  }

}
