package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.List;

import oracle.pgx.common.ObjectHolder;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.property.impl.SingleValueStringProperty;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.LongArray;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GmEdgeTableWithProperties
    extends GmEntityTableWithProperties<GmEdgeTable>
    implements EdgeTableWithProperties<GmEdgeTable> {

  private static final Logger LOG = LoggerFactory.getLogger(GmEdgeTableWithProperties.class);

  private final GmEdgeTable table;
  private final GmVertexTableWithProperties sourceTable;
  private final GmVertexTableWithProperties destinationTable;

  private GmStringProperty edgeLabel;

  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      PropertyMap edgePropsByName,
      GmStringProperty edgeLabel
  ) {
    this(
        source,
        destination,
        table,
        edgePropsByName,
        edgeLabel,
        true
    );
  }

  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      PropertyMap edgePropsByName,
      GmStringProperty edgeLabel,
      boolean isResourceOwner
  ) {
    // The flag is passed to the superclass and also stored here, because close uses it to decide
    // whether to close edgeLabel.
    super(
        edgePropsByName,
        isResourceOwner
    );
    this.sourceTable = source;
    this.destinationTable = destination;
    this.isResourceOwner = isResourceOwner;
    this.table = table;
    this.edgeLabel = edgeLabel;
  }

  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      List<GmProperty<?>> edgeProps,
      GmStringProperty edgeLabel
  ) {
    this(
        source,
        destination,
        table,
        edgeProps,
        edgeLabel,
        true
    );
  }

  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      List<GmProperty<?>> edgeProps,
      GmStringProperty edgeLabel,
      boolean isResourceOwner
  ) {
    // Properties get default names derived from the list.
    this(
        source,
        destination,
        table,
        propertyMapWithDefaultNames(edgeProps),
        edgeLabel,
        isResourceOwner
    );
  }

  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      List<GmProperty<?>> edgeProps
  ) {
    this(source, destination, table, edgeProps, true);
  }

  /**
   * @param source The source node partition.
   * @param destination The destination node partition.
   * @param edgeProps The properties associated with these edges.
   * @param isResourceOwner Determines whether or not the object is resource owner. Set it to false for shallow copies.
   */
  public GmEdgeTableWithProperties(
      GmVertexTableWithProperties source,
      GmVertexTableWithProperties destination,
      GmEdgeTable table,
      List<GmProperty<?>> edgeProps,
      boolean isResourceOwner
  ) {
    this(
        source,
        destination,
        table,
        edgeProps,
        null,
        isResourceOwner
    );
  }


  public long numEdges() {
    return table.numEdges();
  }

  public long begin(int vertex) {
    return table.begin(vertex);
  }

  public long rBegin(int vertex) {
    return table.rBegin(vertex);
  }

  public LongArray getBegin() {
    return table.getBegin();
  }

  public LongArray getRBegin() {
    return table.getRBegin();
  }

  /**
   * Find destination partite node ID/node ID from CSR-like offset.
   *
   * @param edge Any valid edge CSR index.
   * @return Always a destination partite node ID.
   */
  public int nodeIdx(long edge) {
    return table.nodeIdx(edge);
  }

  /**
   * Find source partite node ID/node ID from CSR-like offset.
   *
   * @param edge Any valid edge CSR index.
   * @return Always a source partite node ID.
   */
  public int nodeIdxSrc(long edge) {
    return table.nodeIdxSrc(edge);
  }

  /**
   * Find source partite node ID (destination node) from reverse CSR-like offset.
   *
   * @param rEdge Any valid reverse edge CSR index.
   * @return Always a source partite node ID.
   */
  public int rNodeIdx(long rEdge) {
    return table.rNodeIdx(rEdge);
  }

  /**
   * Get edge index from reverse CSR offset: makes sense only for valid reverse edge indices.
   **/
  public long eRev2Idx(long rEdge) {
    return table.eRev2Idx(rEdge);
  }

  public String entityToString(long edge) {
    return table.edgeToString(edge);
  }

  @Override
  public GmEdgeTable getEntityTable() {
    return getEdgeTable();
  }

  @Override
  public GmEdgeTable getEdgeTable() {
    return table;
  }

  @Override
  public GmVertexTableWithProperties getSourceTable() {
    return sourceTable;
  }

  @Override
  public GmVertexTableWithProperties getDestinationTable() {
    return destinationTable;
  }

  @Override
  public List<GmProperty<?>> getEdgeProps() {
    return getProperties();
  }

  @Override
  public PropertyMap getEdgePropertiesWithNames() {
    return getPropertiesWithNames();
  }

  @Override
  public GmProperty<?> getLabels() {
    return getEdgeLabel();
  }

  /**
   * A label with a single distinct value is replaced by a constant property of the same size. The
   * original is closed only by an owner, since a shallow copy shares it with its source.
   */
  private GmStringProperty trySingleValueReduction(GmStringProperty property) {
    // If property is null - just returning it
    if (property == null) {
      return null;
    }

    // The size is read before any close, because the replacement needs it.
    long propertySize = property.size();

    if (property instanceof SingleValueStringProperty) {
      return property;
    }

    return GmPropertyUtil.getSingleValue(property)
        .map(v -> {
          if (isResourceOwner) {
            property.close();
          }
          return (GmStringProperty) new SingleValueStringProperty(propertySize, v);
        })
        .orElse(property); // In case we could not get single value - returning back property
  }

  @Override
  public GmStringProperty getEdgeLabel() {
    return edgeLabel;
  }

  /**
   * The semi-sort reorders edges, so the label and properties must be permuted with it. They are
   * passed through holders and copies so they can be updated in place.
   */
  public void empower(boolean doSemiSort, boolean createReverseEdges) {
    LOG.info("Empowering edge table...");
    GmEdgeTable edgeTable = getEdgeTable();
    if (!edgeTable.isSemiSorted() && doSemiSort) {
      ObjectHolder<GmStringProperty> edgeLabel = new ObjectHolder<>(getEdgeLabel());
      List<GmProperty<?>> edgeProps = new ArrayList<>(getEdgeProps());
      edgeTable.doSemiSort();
      edgeTable.updateEdgeLabelAndProperties(edgeLabel, edgeProps);
      // The metadata is released only after updateEdgeLabelAndProperties has used it.
      edgeTable.releaseSemiSortingMetaData();
    }
    // Reverse edges are built only when none exist yet and they were requested.
    if (!edgeTable.isReverseEdge() && createReverseEdges) {
      edgeTable.makeReverseEdges();
    }
    // Runs after sorting and building reverse edges, so it sees the final layout.
    optimize();
  }

  public void optimize() {
    table.optimize();
    edgeLabel = trySingleValueReduction(edgeLabel);
  }

  @Override
  public void close() {
    super.close();
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(edgeLabel);
    }
    // The table is closed even when the object does not own its resources, so a shallow copy's own
    // table copy is released.
    AutoCloseableHelper.closeAll(table);
  }

  @Override
  public long getSizeInBytes() {
    long bytes = super.getSizeInBytes();

    if (edgeLabel != null) {
      long labelSize = edgeLabel.getSizeInBytes();
      bytes += labelSize;
      // Also logs the size on every call.
      LOG.info("Edge table labels size " + labelSize + "B");
    }

    LOG.info("Edge table with property total size " + bytes + "B");
    return bytes;
  }

  public GmEdgeTableWithProperties copy(
      DataStructureFactory dataStructureFactory,
      GmVertexTableWithProperties newSourceNodeTable,
      GmVertexTableWithProperties newDestinationNodeTable
  ) {
    GmEdgeTable clonedTable = getEdgeTable().copy(
        dataStructureFactory,
        newSourceNodeTable.getVertexTable(),
        newDestinationNodeTable.getVertexTable()
    );

    PropertyMap clonedEdgeProps = cloneProperties(dataStructureFactory, getEdgePropertiesWithNames());
    GmStringProperty clonedEdgeLabel = cloneProperty(dataStructureFactory, getEdgeLabel());

    return new GmEdgeTableWithProperties(
        newSourceNodeTable,
        newDestinationNodeTable,
        clonedTable,
        clonedEdgeProps,
        clonedEdgeLabel,
        true
    );
  }

  public GmEdgeTableWithProperties shallowCopy(
      DataStructureFactory dataStructureFactory,
      GmVertexTableWithProperties newSourceNodeTable,
      GmVertexTableWithProperties newDestinationNodeTable
  ) {
    GmEdgeTable clonedTable = getEdgeTable().shallowCopy(
        dataStructureFactory,
        newSourceNodeTable.getVertexTable(),
        newDestinationNodeTable.getVertexTable()
    );
    // The new map shares the same property objects. The copy is built with isResourceOwner false,
    // so closing it does not close them.
    PropertyMap clonedEdgeProps = new PropertyMap(getEdgePropertiesWithNames());
    GmStringProperty clonedEdgeLabel = getEdgeLabel();

    return new GmEdgeTableWithProperties(
        newSourceNodeTable,
        newDestinationNodeTable,
        clonedTable,
        clonedEdgeProps,
        clonedEdgeLabel,
        false
    );
  }

  @Override
  public void validate() {
    super.validate();
    table.validate();

    if (edgeLabel != null) {
      // There must be one label per edge.
      Validations.assertEquals(table.numEdges(), edgeLabel.size(), "edgeLabels");
    }
  }

  @Override
  public void invalidateCaches() {
    // Only the table's caches are invalidated.
    table.invalidateCaches();
  }
}
