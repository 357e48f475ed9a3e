/*
 * Prepares filter expressions to run against a single edge held in an IntermediateLoadingResult
 * rather than against loaded graph tables. Property types come from a GraphConfig. getProperty
 * wraps a property array read from the current result in the matching property class, and vertex
 * keys and the edge label are wrapped over the result as well. Table lookups return null, every
 * property counts as dense, the graph is treated as directed, and no user-defined functions are
 * supported.
 */
package oracle.pgx.filter.evaluation.loading;

import java.util.HashMap;
import java.util.Map;

import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.Format;
import oracle.pgx.config.GraphConfig;
import oracle.pgx.config.GraphPropertyConfig;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.impl.BooleanProperty;
import oracle.pgx.runtime.property.impl.DateProperty;
import oracle.pgx.runtime.property.impl.DoubleProperty;
import oracle.pgx.runtime.property.impl.EdgeProperty;
import oracle.pgx.runtime.property.impl.FloatProperty;
import oracle.pgx.runtime.property.impl.IntegerProperty;
import oracle.pgx.runtime.property.impl.LongProperty;
import oracle.pgx.runtime.property.impl.NodeProperty;
import oracle.pgx.runtime.property.impl.StringProperty;
import oracle.pgx.runtime.udf.UdfManager;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

public class IntermediatePrepareContext extends PrepareContext {

  /**
   * Null until set by the second constructor or by setIntermediateLoadingResult.
   */
  private IntermediateLoadingResult result = null;
  private final Map<String, PropertyType> edgePropertyTypes = new HashMap<>();
  private final Map<String, PropertyType> nodePropertyTypes = new HashMap<>();


  public IntermediatePrepareContext(FilterType filterType, Format format) {
    super(UdfManager.NO_UDF_SUPPORT_MANAGER);
    // This constructor leaves both type maps empty until setPropertyNameAndTypesFromGraphConfig is
    // called.
    forStreamFilter(filterType, format);
  }

  public IntermediatePrepareContext(IntermediateLoadingResult result) {
    super(UdfManager.NO_UDF_SUPPORT_MANAGER);
    this.result = result;
    GraphConfig config = result.getGraphConfig();
    setPropertyNameAndTypesFromGraphConfig(config);
  }

  public void setPropertyNameAndTypesFromGraphConfig(GraphConfig config) {
    // Edge and vertex names go to separate maps, so one name can carry a different type for each;
    // a name repeated within one list keeps the last type.
    for (GraphPropertyConfig cfg : config.getEdgeProps()) {
        edgePropertyTypes.put(cfg.getName(), cfg.getType());
    }
    for (GraphPropertyConfig cfg : config.getVertexProps()) {
      nodePropertyTypes.put(cfg.getName(), cfg.getType());
    }
  }

  public void setIntermediateLoadingResult(IntermediateLoadingResult result) {
    this.result = result;
  }

  @Override
  public GmEdgeTable getEdgeTable(int edgeTableIndex) {
    return null;
  }

  @Override
  public GmVertexTable getVertexTable(int vertexTableIndex) {
    return null;
  }

  @Override
  public PropertyType getTypeInfo(String propertyName, EntityType entityType) {
    switch (entityType) {
    case EDGE:
      // An unknown name yields null, and getProperty then fails with NullPointerException when it
      // switches on that null type.
      return edgePropertyTypes.get(propertyName);
    case VERTEX:
      return nodePropertyTypes.get(propertyName);
    }
    throw new IllegalArgumentException();
  }

  @Override
  public GmProperty<?> getProperty(String propertyName, EntityType entityType) {
    PropertyType propertyType = getTypeInfo(propertyName, entityType);
    ArrayInterface fakePropertyArray = IntermediatePropertyArray.createForIntermediateLoadingResult(propertyType, result, propertyName, entityType);
    // Each case casts the array to the type its wrapper takes, so the array built for propertyType
    // must match: DATE, EDGE and LONG share LongArray, while INTEGER and VERTEX share IntArray.
    switch (propertyType) {
    case BOOLEAN:
      return new BooleanProperty((BooleanArray) fakePropertyArray);
    case DATE:
      return new DateProperty((LongArray) fakePropertyArray);
    case DOUBLE:
      return new DoubleProperty((DoubleArray) fakePropertyArray);
    case EDGE:
      return new EdgeProperty((LongArray) fakePropertyArray);
    case FLOAT:
      return new FloatProperty((FloatArray) fakePropertyArray);
    case INTEGER:
      return new IntegerProperty((IntArray) fakePropertyArray);
    case LONG:
      return new LongProperty((LongArray) fakePropertyArray);
    case STRING:
      return new StringProperty((GenericArray) fakePropertyArray);
    case VERTEX:
      return new NodeProperty((IntArray) fakePropertyArray) ;
    }
    throw new IllegalArgumentException();
  }

  @Override
  public boolean isDenseProperty(String propertyName, EntityType entityType) {
    return true;
  }

  @Override
  public VertexKeyMapping getVertexKeyMapping() {
   // Creates a new wrapper on each call, holding whatever result is set now; a later
   // setIntermediateLoadingResult does not reach wrappers already handed out.
   return new IntermediateVertexKeyMapping(result);
  }

  @Override
  public boolean isGraphDirected() {
   return true;
  }

  @Override
  public GmStringProperty getEdgeLabel() {
    // Like getVertexKeyMapping, this wraps the result that is current at the time of the call.
    return new IntermediateStringProperty(result);
  }
}
