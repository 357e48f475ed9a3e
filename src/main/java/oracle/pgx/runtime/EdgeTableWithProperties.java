/*
 * Pairs an edge table with its source and destination vertex tables, its edge properties (plain
 * and by name), and its string edge label.
 */
package oracle.pgx.runtime;

import java.util.List;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * The internal representation of a compressed sparse row edge table.
 */
public interface EdgeTableWithProperties<EdgeTableType extends EdgeTable> extends EntityTableWithProperties<EdgeTableType> {

  public EdgeTableType getEdgeTable();

  public VertexTableWithProperties getSourceTable();

  public VertexTableWithProperties getDestinationTable();

  public List<GmProperty<?>> getEdgeProps();

  public PropertyMap getEdgePropertiesWithNames();

  public GmStringProperty getEdgeLabel();
}
