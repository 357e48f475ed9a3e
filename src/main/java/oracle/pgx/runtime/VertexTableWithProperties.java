/*
 * Pairs a vertex table with its property data: the underlying table, the property-carrying edge
 * tables that start or end at it, its vertex properties as a list and by name, and its label set
 * property.
 */
package oracle.pgx.runtime;

import java.util.List;
import java.util.Set;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.PropertyMap;

public interface VertexTableWithProperties<VertexTableType extends VertexTable>
    extends EntityTableWithProperties<VertexTableType> {

  VertexTableType getVertexTable();

  <E extends EdgeTableWithProperties>Set<E> getEdgeTablesWhereSource();

  <E extends EdgeTableWithProperties>Set<E> getEdgeTablesWhereDestination();

  List<GmProperty<?>> getVertexProps();

  PropertyMap getVertexPropertiesWithNames();

  GmSetProperty<String> getVertexLabels();
}
