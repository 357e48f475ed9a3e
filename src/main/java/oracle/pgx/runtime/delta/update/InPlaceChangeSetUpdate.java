/*
 * Applies a change set made only of modifications straight onto the existing graph's vertex and
 * edge properties and returns the same graph object. The constructor checks the key mappings,
 * property types and change kinds, and builds one parser per property config. updateGraph then
 * runs a parallel loop over vertex changes followed by one over all edge ids; both map a property
 * name to an index shared by the property list, its config and its parser, then parse and store
 * the value.
 */
package oracle.pgx.runtime.delta.update;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import it.unimi.dsi.fastutil.objects.Object2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.types.ChangeType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphLoadingConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.PgxObjectParser;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.delta.changeset.ChangeSet;
import oracle.pgx.runtime.delta.changeset.ChangeSetAction;
import oracle.pgx.runtime.delta.changeset.EdgeChangeSetAction;
import oracle.pgx.runtime.delta.changeset.VertexChangeSetAction;
import oracle.pgx.runtime.parallel.LoopName;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Applies the property modifications of the given {@link ChangeSet} in place on the original graph. */
public final class InPlaceChangeSetUpdate implements ChangeSetUpdate {

  private static final Logger LOG = LoggerFactory.getLogger(InPlaceChangeSetUpdate.class);

  // configs of the graph
  private final GraphConfig graphConfig;
  /**
   * Index i of these config lists lines up with index i of the source property lists and the
   * parser arrays; updateProperty uses one index for all three.
   */
  private final List<GraphPropertyConfig> vertexPropsConfig;
  private final List<GraphPropertyConfig> edgePropsConfig;

  private final GmGraph source;
  private final GmGraphWithProperties sourceWithProps;
  private final List<GmProperty<?>> sourceVertexProps;
  private final List<GmProperty<?>> sourceEdgeProps;

  private final PgxObjectParser[] vertexObjectParsers;
  private final PgxObjectParser[] edgeObjectParsers;

  private final ChangeSet changeSet;
  /**
   * Nothing here changes this from 0, so getSizeInBytes reports 0.
   */
  private long size = 0;

  public InPlaceChangeSetUpdate(
      GmGraphWithProperties sourceWithProperties, GraphConfig graphConfig, ChangeSet changeSet) {
    this.graphConfig = graphConfig;

    // init configs
    vertexPropsConfig = graphConfig.getVertexProps();
    edgePropsConfig = graphConfig.getEdgeProps();
    vertexObjectParsers = createObjectParsersFromConfigs(vertexPropsConfig, graphConfig);
    edgeObjectParsers = createObjectParsersFromConfigs(edgePropsConfig, graphConfig);

    // init graph
    this.sourceWithProps = sourceWithProperties;
    this.source = sourceWithProperties.getGraph();

    // Graphs without a vertex key mapping are rejected; the message names the two loading fields
    // that create one.
    if (source.isIdentityVertexKeyMapping()) {
      throw new UnsupportedOperationException(
          ErrorMessages.getMessage(
              "NODE_KEY_MAPPING_NEEDED_FOR_DELTA_UPDATE",
              GraphLoadingConfig.Field.CREATE_VERTEX_ID_MAPPING,
              GraphLoadingConfig.Field.CREATE_VERTEX_ID_INDEX));
    }

    // A missing edge key mapping only logs a warning; updateEdges still walks
    // edgeKeyMapping.getKeyCount() ids through it.
    if (source.isIdentityEdgeKeyMapping()) {
      LOG.warn("edge key mapping not defined for graph. Will use default mapping");
    }

    sourceVertexProps = sourceWithProperties.getNodeProps();
    // Any failing check throws from the constructor, so no property is written for a rejected
    // graph or change set.
    ChangeSetUpdateCorrectness.assertPropertyTypesAlign(sourceVertexProps, vertexPropsConfig);

    sourceEdgeProps = sourceWithProperties.getEdgeProps();
    ChangeSetUpdateCorrectness.assertPropertyTypesAlign(sourceEdgeProps, edgePropsConfig);

    // Despite this check, both parallel loops test each action's type again and throw on anything
    // other than MODIFY.
    ChangeSetUpdateCorrectness.assertIsModifyOnly(changeSet);

    this.changeSet = changeSet;
  }

  private PgxObjectParser[] createObjectParsersFromConfigs(
      List<GraphPropertyConfig> propertyConfigs, GraphConfig graphConfig) {
    return propertyConfigs.stream()
        .map(propertyConfig -> new PgxObjectParser(propertyConfig, graphConfig))
        .toArray(PgxObjectParser[]::new);
  }

  /**
   * Create map: property name to its id
   *
   * @param config property configs
   * @return map. key - property name. value - property id. Id is index of corresponding
   *     config.property from config list.
   */
  private static Object2IntMap<String> buildPropNameMap(List<GraphPropertyConfig> config) {
    // If two configs share a name, put overwrites the earlier index, so the last config with that
    // name wins.
    Object2IntMap<String> map = new Object2IntOpenHashMap<>();
    for (int i = 0; i < config.size(); i++) {
      map.put(config.get(i).getName(), i);
    }
    return map;
  }

  @Override
  public GmGraphWithProperties updateGraph() {
    updateVertices();
    updateEdges();
    return sourceWithProps;
  }

  private void updateEdges() {
    final Map<String, Integer> propertyMap = buildPropNameMap(edgePropsConfig);
    final EdgeKeyMapping edgeKeyMapping = source.getEdgeKeyMapping();

    final Long2ObjectMap<EdgeChangeSetAction> edgeActions = changeSet.getEdgeActions();

    // Every edge id from 0 to getKeyCount() minus 1 is turned into its key and looked up, so the
    // cost grows with the number of edges, not changes; edges without an action are left
    // untouched.
    Parallel.foreach(
        new ThreadPool.ForEachLong(edgeKeyMapping.getKeyCount()) {
          @Override
          @LoopName("updateEdges")
          public void doSegment(final long from, final long to) throws InterruptedException {
            for (long id = from; id < to; ++id) {
              long key = edgeKeyMapping.idToLongKey(id);
              final EdgeChangeSetAction action = edgeActions.get(key);
              if (action != null) {
                // The exception is raised mid-loop, so other segments may already have written
                // their properties.
                if (action.getChangeType() != ChangeType.MODIFY) {
                  throw new IllegalStateException(
                      ErrorMessages.getMessage(
                          "ACTION_NOT_MODIFY", action, ChangeType.MODIFY));
                }
                // The edge id doubles as the index into the edge property arrays.
                processEdgeAction(id, action, propertyMap);
              }
            }
          }
        });
  }

  private void processEdgeAction(
      final long id, final EdgeChangeSetAction action, final Map<String, Integer> propertyMap) {
    Map<String, Object> propertyUpdates = action.getPropertyUpdates();
    for (Map.Entry<String, Object> update : propertyUpdates.entrySet()) {
      // An unknown name throws, but entries iterated before it in this map have already been
      // written.
      if (!propertyMap.containsKey(update.getKey())) {
        throw new IllegalStateException(
            ErrorMessages.getMessage("PROPERTY_NOT_CONFIGURED", update.getKey()));
      }
      updateProperty(update, propertyMap, sourceEdgeProps, edgePropsConfig, edgeObjectParsers, id);
    }
  }

  private void updateVertices() {
    final Map<String, Integer> propertyMap = buildPropNameMap(vertexPropsConfig);
    final Collection<VertexChangeSetAction> vertexActions = changeSet.getVertexChanges();
    // copy into a list for indexed access in the parallel loop
    final ArrayList<VertexChangeSetAction> vertexActionsArray = new ArrayList<>(vertexActions);
    // Unlike edges, vertices are visited by walking the change list, so the cost grows with the
    // number of vertex changes.
    Parallel.foreach(
        new ThreadPool.ForEachInt(vertexActionsArray.size()) {
          @Override
          @LoopName("updateVertices")
          public void doSegment(final int from, final int to) throws InterruptedException {
            for (int index = from; index < to; ++index) {
              final VertexChangeSetAction action = vertexActionsArray.get(index);
              if (action.getChangeType() != ChangeType.MODIFY) {
                throw new IllegalStateException(
                    ErrorMessages.getMessage("ACTION_NOT_MODIFY", action, ChangeType.MODIFY));
              }
              processVertexAction(action, propertyMap);
            }
          }
        });
  }

  private void processVertexAction(
      final VertexChangeSetAction action, final Map<String, Integer> propertyMap) {
    final VertexKeyMapping vertexKeyMapping = source.getVertexKeyMapping();
    final Map<String, Object> propertyUpdates = action.getPropertyUpdates();
    // The vertex id from the key mapping is the index into the vertex property arrays.
    final long vId = vertexKeyMapping.keyToId(action.getKey());

    for (Map.Entry<String, Object> update : propertyUpdates.entrySet()) {
      if (!propertyMap.containsKey(update.getKey())) {
        throw new IllegalStateException(
            ErrorMessages.getMessage("PROPERTY_NOT_CONFIGURED", update.getKey()));
      }
      updateProperty(update, propertyMap, sourceVertexProps, vertexPropsConfig, vertexObjectParsers, vId);
    }
  }

  private void updateProperty(
      Map.Entry<String, Object> update,
      Map<String, Integer> propertyMap,
      List<GmProperty<?>> properties,
      List<GraphPropertyConfig> propertyConfigs,
      PgxObjectParser[] objectParsers,
      long elementId) {

    // Callers check containsKey first, so the Integer here is non-null and unboxes safely.
    final int propertyIndex = propertyMap.get(update.getKey());
    final GmProperty property = properties.get(propertyIndex);
    final GraphPropertyConfig propertyConfig = propertyConfigs.get(propertyIndex);
    final Object defaultValue = propertyConfig.getParsedDefaultValue();
    final PgxObjectParser objectParser = objectParsers[propertyIndex];

    // The marker is matched by identity and replaced with the config's parsed default, which then
    // goes through the parser like any other value.
    final Object propertyValue =
        update.getValue() == ChangeSetAction.DEFAULT_VALUE_MARKER
            ? defaultValue
            : update.getValue();
    property.SET(elementId, objectParser.parseWithoutException(propertyValue));
  }

  @Override
  public void close() {
    // no-op
  }

  @Override
  public UpdateMethod getUpdateMethod() {
    // Reports IN_PLACE since updateGraph writes into the source graph rather than building a new
    // one.
    return UpdateMethod.IN_PLACE;
  }

  @Override
  public long getSizeInBytes() {
    return size;
  }
}
