/*
 * Describes a group of entity tables for matching: tables by name, the integer index of each
 * table, a local property descriptor map per table index, and properties made global across tables
 * by name. The copy constructor reuses the base's collections rather than copying them, so the
 * vertex and edge subclasses can each add their own per-table lists on top of one shared
 * description.
 */
package oracle.pgx.runtime.subgraphmatch;

import java.util.List;
import java.util.Map;

import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.property.GlobalPropertyDescriptor;
import oracle.pgx.runtime.property.LocalPropertyDescriptor;

public class SubgraphMatchTablesContext<TableType extends EntityTable> {
  public final Map<String, TableType> tableMap;
  /**
   * Indices are expected to run from 0 to size-1, because SubgraphMatchContext builds an array of
   * that size and stores each table at its index.
   */
  public final Map<TableType, Integer> tableIndexMap;
  public final List<Map<String, LocalPropertyDescriptor>> tablesPropertyDescriptorMaps;
  public final Map<String, GlobalPropertyDescriptor> globalizedTablesProperties;

  public SubgraphMatchTablesContext(SubgraphMatchTablesContext<TableType> other) {
    this.tableMap = other.tableMap;
    this.tableIndexMap = other.tableIndexMap;
    this.tablesPropertyDescriptorMaps = other.tablesPropertyDescriptorMaps;
    this.globalizedTablesProperties = other.globalizedTablesProperties;
  }

  public SubgraphMatchTablesContext(Map<String, TableType> tableMap, Map<TableType, Integer> tableIndexMap,
      List<Map<String, LocalPropertyDescriptor>> tablesPropertyDescriptorMaps,
      Map<String, GlobalPropertyDescriptor> globalizedTablesProperties) {
    this.tableMap = tableMap;
    this.tableIndexMap = tableIndexMap;
    this.tablesPropertyDescriptorMaps = tablesPropertyDescriptorMaps;
    this.globalizedTablesProperties = globalizedTablesProperties;
  }
}
