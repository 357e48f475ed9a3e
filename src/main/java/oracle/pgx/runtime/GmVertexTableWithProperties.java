/*
 * Wraps a GmVertexTable with named properties, held by the superclass, and an optional string-set
 * label property, and forwards vertex count, degree and key lookups to the table. It also keeps
 * its own sets of edge tables with properties. empower and optimize shrink storage: the table
 * narrows its degree-cache arrays, and the labels collapse to a SingleValueStringSetProperty when
 * one set value is found. The ownership flag decides whether close releases the labels; the table
 * is always closed and applies its own ownership flag. copy duplicates the table, properties and
 * labels, while shallowCopy shares them and gives up ownership.
 */
package oracle.pgx.runtime;

import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vertex table with associated properties.
 *
 */
public class GmVertexTableWithProperties extends GmEntityTableWithProperties<GmVertexTable>
        implements VertexTableWithProperties<GmVertexTable> {

  private static final Logger LOG = LoggerFactory.getLogger(GmVertexTableWithProperties.class);

  // The vertex table
  private final GmVertexTable table;

  // edge tables in which this vertex table appears as source or destination
  private final Set<GmEdgeTableWithProperties> edgeTablesWhereSource = new HashSet<>();
  private final Set<GmEdgeTableWithProperties> edgeTablesWhereDestination = new HashSet<>();

  // vertex labels, may be null
  private GmSetProperty<String> vertexLabels;

  /* baseline constructors */

  public GmVertexTableWithProperties(GmVertexTable table, PropertyMap vertexPropsByName,
          GmSetProperty<String> vertexLabels, boolean isResourceOwner) {
    // The superclass stores the ownership flag, and optimize and close read it back as
    // isResourceOwner.
    super(vertexPropsByName, isResourceOwner);
    this.table = table;

    // Labels may be null, and their size is not checked against the vertex count until validate
    // runs.
    this.vertexLabels = vertexLabels;
  }

  public GmVertexTableWithProperties(GmVertexTable table, PropertyMap vertexPropsByName,
          GmSetProperty<String> vertexLabels) {
    this(table, vertexPropsByName, vertexLabels, true);
  }

  /* constructors with default vertex name mapping */

  public GmVertexTableWithProperties(GmVertexTable table,
                                     List<GmProperty<?>> vertexProps,
                                     GmSetProperty<String> vertexLabels) {
    this(table, vertexProps, vertexLabels, true);
  }

  public GmVertexTableWithProperties(
          GmVertexTable table, List<GmProperty<?>> vertexProps, GmSetProperty<String> vertexLabels,
          boolean isResourceOwner) {
    // The inherited propertyMapWithDefaultNames assigns the property names before the baseline
    // constructor runs.
    this(table, propertyMapWithDefaultNames(vertexProps), vertexLabels, isResourceOwner);
  }

  /* constructors without vertex label setproperty */

  public GmVertexTableWithProperties(GmVertexTable table, List<GmProperty<?>> vertexProps) {
    // With null labels, optimize keeps null, and getSizeInBytes and validate skip the label
    // checks.
    this(table, vertexProps, null, true);
  }

  public GmVertexTableWithProperties(GmVertexTable table, List<GmProperty<?>> vertexProps,
          boolean isResourceOwner) {
    this(table, vertexProps, null, isResourceOwner);
  }

  public int numVertices() {
    return table.numVertices();
  }

  /**
   * The table answers from its out-degree cache when one exists, and otherwise sums the local
   * degrees of its own registered edge tables.
   */
  public long outDegree(int vertex) {
    return table.outDegree(vertex);
  }

  public long inDegree(int vertex) {
    return table.inDegree(vertex);
  }

  public Object vertexIdToKey(int vertex) {
    return table.vertexIdToKey(vertex);
  }

  /**
   * This works only when the table's key mapping is a LongVertexKeyMapping; otherwise the cast
   * inside the table throws ClassCastException.
   */
  public long vertexIdToLongKey(int vertex) {
    return table.vertexIdToLongKey(vertex);
  }

  /**
   * Vertex -1 prints as "NIL"; any other id prints as its key.
   */
  public String entityToString(int vertex) { return table.vertexToString(vertex); }

  /**
   * Update the back-edges, edge table where this node occurs as part of source.
   *
   * @param edgeTable
   *          directed edge-table from a direction indexing (forward/reverse)
   */
  public void addEdgeTableWhereSource(GmEdgeTableWithProperties edgeTable) {
    // The set ignores duplicates, so registering the same edge table twice leaves one entry.
    edgeTablesWhereSource.add(edgeTable);
  }

  public void addEdgeTableWhereDestination(GmEdgeTableWithProperties edgeTable) {
    edgeTablesWhereDestination.add(edgeTable);
  }

  /**
   * Returns an iterable of edge tables where this vertex table appears as source.
   */
  @Override
  public Set<GmEdgeTableWithProperties> getEdgeTablesWhereSource() {
    return edgeTablesWhereSource;
  }

  /**
   * Returns an iterable of edge tables where this vertex table appears as destination.
   */
  @Override
  public Set<GmEdgeTableWithProperties> getEdgeTablesWhereDestination() {
    return edgeTablesWhereDestination;
  }

  @Override
  public GmVertexTable getEntityTable() {
    return getVertexTable();
  }

  @Override
  public GmVertexTable getVertexTable() {
    return table;
  }

  @Override
  public List<GmProperty<?>> getVertexProps() {
    return getProperties();
  }

  @Override
  public PropertyMap getVertexPropertiesWithNames() {
    return getPropertiesWithNames();
  }

  @Override
  public GmProperty<?> getLabels() {
    return getVertexLabels();
  }

  @Override
  public GmSetProperty<String> getVertexLabels() {
    return vertexLabels;
  }

  private GmSetProperty<String> trySingleValueStringSetReduction(GmSetProperty<String> property) {
    if (property == null) {
      return null;
    }

    // A property that is already reduced is returned as is, so repeated optimize passes do no
    // extra work.
    if (property instanceof SingleValueStringSetProperty) {
      return property;
    }

    Optional<Set<String>> potentialSingleValue = GmPropertyUtil.getSingleValue(property);
    Optional<GmSetProperty<String>> potentialSingleValueProperty
      = potentialSingleValue.map(v -> {
        // release old property, unless a shallow copy shares it with its source
        if (isResourceOwner) {
          // A shallow copy shares this object with its source, so closing it without ownership
          // would free data the source still uses.
          property.close();
        }
        // create single value property
        return new SingleValueStringSetProperty(property.size(), v);
      });

    return potentialSingleValueProperty.orElse(property);
  }

  /**
   * Empower an "infused with properties" vertex table, with degree caches.
   */
  public void empower(boolean generateDegreeCaches) {
    LOG.info("Empowering vertex table...");
    GmVertexTable vertexTable = getVertexTable();

    // in-degree cache first, optimized before the out-degree cache is generated
    if (generateDegreeCaches) {
      vertexTable.generateInDegreeCache();
      optimize();
      vertexTable.generateOutDegreeCache();
    }

    // This pass runs even without degree caches, so the labels are still reduced; with caches, it
    // also narrows the out-degree cache built just before.
    optimize();
  }

  /**
   * Implements a transformation pass.
   */
  public void optimize() {
    // Both degree caches go through type reduction, which may return new, smaller arrays.
    table.optimize();
    // The field is reassigned because the reduction may return a different property object.
    this.vertexLabels = trySingleValueStringSetReduction(this.vertexLabels);
  }

  @Override
  public void close() {
    super.close();
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(vertexLabels);
    }
    // The table is closed even when this object is not the owner; the table's own flag then
    // decides whether its mapping and caches are freed.
    AutoCloseableHelper.closeAll(table);
  }

  @Override
  public long getSizeInBytes() {
    long bytes = super.getSizeInBytes();
    if (vertexLabels != null) {
      long labelSize = vertexLabels.getSizeInBytes();
      bytes += labelSize;
      // These size figures are logged at info level on every call.
      LOG.info("Vertex table labels size " + labelSize + "B");
    }

    LOG.info("Vertex table with property total size " + bytes + "B");
    return bytes;
  }

  public GmVertexTableWithProperties copy(DataStructureFactory dataStructureFactory) {
    // The table copies its key mapping and throws IllegalArgumentException for a table that is not
    // frozen.
    GmVertexTable clonedTable = getVertexTable().copy(dataStructureFactory);
    PropertyMap clonedVertexProps = cloneProperties(dataStructureFactory, getVertexPropertiesWithNames());
    GmSetProperty<String> clonedVertexLabels = cloneProperty(dataStructureFactory, getVertexLabels());

    // The copy owns everything it holds, so closing it frees only the clones.
    return new GmVertexTableWithProperties(clonedTable, clonedVertexProps, clonedVertexLabels, true);
  }

  public GmVertexTableWithProperties shallowCopy(DataStructureFactory dataStructureFactory) {
    GmVertexTable clonedTable = getVertexTable().shallowCopy(dataStructureFactory);
    PropertyMap clonedVertexProps = new PropertyMap(getVertexPropertiesWithNames());
    GmSetProperty<String> clonedVertexLabels = getVertexLabels();

    return new GmVertexTableWithProperties(clonedTable, clonedVertexProps, clonedVertexLabels, false);
  }

  @Override
  public void validate() {
    super.validate();
    table.validate();
    if (vertexLabels != null) {
      // Math.toIntExact throws ArithmeticException if the label count exceeds the int range,
      // before the counts are compared.
      Validations.assertEquals(table.numVertices(), Math.toIntExact(vertexLabels.size()), "vertexLabels");
    }
  }

  @Override
  public void invalidateCaches() {
    // Only the table's in- and out-degree caches are dropped, and the next degree query recomputes
    // from the edge tables.
    table.invalidateCaches();
  }
}
