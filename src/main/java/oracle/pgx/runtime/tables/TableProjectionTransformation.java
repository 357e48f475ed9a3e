/*
 * Produces a row table whose columns are a renamed subset of the input's columns. columnMapping
 * chooses them and names them, from input name to output name, and is processed in its insertion
 * order. Without inPlace each kept column is cloned. With inPlace, unmapped input columns are
 * closed, kept columns are moved to the output and removed from the input map, and the input table
 * is then closed.
 */
package oracle.pgx.runtime.tables;

import java.util.LinkedHashMap;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class TableProjectionTransformation
    implements TableTransformation<GmRowTableWithProperties, GmRowTableWithProperties> {

  private final boolean inPlace;
  private final LinkedHashMap<String, String> columnMapping;

  public TableProjectionTransformation(boolean inPlace,
      LinkedHashMap<String, String> columnMapping) {
    this.inPlace = inPlace;
    this.columnMapping = columnMapping;
  }

  @Override
  public GmRowTableWithProperties transform(DataStructureFactory dataStructureFactory,
      GmRowTableWithProperties inputTableWithProperties) {
    EntityTable inputTable = inputTableWithProperties.getEntityTable();
    long numRows = inputTable.numElements();

    GmRowTable outputTable = new GmRowTable(dataStructureFactory);
    outputTable.overrideNumRows(numRows);

    if (!inputTable.getKeyMapping().isIdentityKeyMapping()) {
      throw new IllegalStateException("transformations on tables with key mappings is not supported");
    }

    PropertyMap inputPropertyMap = inputTableWithProperties.getPropertiesWithNames();
    PropertyMap outputPropertyMap = new PropertyMap();

    // Close dangling input columns
    inputPropertyMap.forEach((inputPropertyName, inputProperty) -> {
      // If there is an output name for the input column,
      // then the column will be closed by the next step
      String outputColumnName = columnMapping.get(inputPropertyName);
      if (outputColumnName == null && inPlace) {
        AutoCloseableHelper.closeAll(inputProperty);
      }
    });

    // Move/copy the columns, taking care of closing the
    // old column if inPlace
    columnMapping.forEach((inputColumnName, outputColumnName) -> {
      GmProperty<?> inputProperty = inputPropertyMap.get(inputColumnName);
      // Every input name in the mapping must exist in the input table.
      if (inputProperty == null) {
        throw new IllegalArgumentException("no such input column");
      }
      // Two input columns mapped to the same output name are rejected, so one cannot overwrite the
      // other.
      if (outputPropertyMap.containsKey(outputColumnName)) {
        throw new IllegalStateException("the output frame already has a column named " + outputColumnName);
      }
      outputPropertyMap.put(outputColumnName, copyProperty(dataStructureFactory, inputProperty, inPlace));
      if (inPlace) {
        // Removing the moved column stops the close of the input table below from closing a column
        // the output now owns.
        inputPropertyMap.remove(inputColumnName);
      }
    });

    if (inPlace) {
      AutoCloseableHelper.closeAll(inputTableWithProperties);
    }
    return new GmRowTableWithProperties(outputTable, outputPropertyMap);
  }

  /**
   * In place, the input property object itself is returned, so the output shares it; otherwise a
   * parallel clone is made with the given factory.
   */
  private <T> GmProperty<T> copyProperty(DataStructureFactory dataStructureFactory,
      GmProperty<T> property,
      boolean inPlace) {
    if (inPlace) {
      return property;
    } else {
      return GmPropertyUtil.clonePropertyParallel(dataStructureFactory, property);
    }
  }

}
