package oracle.pgx.runtime.tables;

import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public interface TableTransformation<InputTableType extends GmEntityTableWithProperties, OutputTableType extends
    GmEntityTableWithProperties> {

  /**
   * This function should be implemented in order to transform the
   * input table in any way possible.
   * <p>
   * All transformations should take into account if they are made inplace,
   * or if they will produce a new copy of the table.
   *
   * @param dataStructureFactory the factory used to allocate space
   *                             for the table, should be used
   *                             to transform the table
   * @param inputTable           the old table that should be transformed
   *                             accordingly
   * @return the transformed table
   */
  OutputTableType transform(DataStructureFactory dataStructureFactory,
      InputTableType inputTable);

}
