/*
 * Turns selected vector columns of a row table into one scalar column per vector component, named
 * after the column with a suffix, and carries the other columns over unchanged. transform checks
 * every requested column first. It then walks the input columns and flattens or copies each one
 * into a new property map attached to a new row table with the same row count. With inPlace,
 * unflattened columns are moved instead of cloned and flattened source vectors are closed. The
 * input table is closed at the end, so ownership of moved columns passes to the result.
 */
package oracle.pgx.runtime.tables;

import java.util.HashSet;
import java.util.Set;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.vector.Vect;
import oracle.pgx.runtime.GmEntityTableWithProperties;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.vectors.VectHelpers;

public class FlattenTableTransformation implements
    TableTransformation<GmRowTableWithProperties, GmRowTableWithProperties> {

  private final boolean inPlace;
  private final Set<String> columnsToFlatten;

  public FlattenTableTransformation(boolean inPlace, Set<String> columnsToFlatten) {
    this.inPlace = inPlace;
    this.columnsToFlatten = columnsToFlatten;
  }

  @Override
  public GmRowTableWithProperties transform(DataStructureFactory dataStructureFactory,
      GmRowTableWithProperties inputTableWithProperties) {
    // The checks run before any allocation, so a bad column or a name clash fails without leaving
    // half-built output.
    checkAllColumnsCanBeFlattened(inputTableWithProperties);

    GmRowTable inputTable = inputTableWithProperties.getEntityTable();
    long numRows = inputTable.numRows();
    GmRowTable flattenedRowTable = new GmRowTable(dataStructureFactory);
    flattenedRowTable.overrideNumRows(numRows);

    if (!inputTable.getKeyMapping().isIdentityKeyMapping()) {
      throw new IllegalStateException("transformations on tables with key mappings is not supported");
    }

    PropertyMap flattenedPropertyMap = new PropertyMap();
    GmRowTableWithProperties flattenedRowTableWithProperties =
        new GmRowTableWithProperties(flattenedRowTable, flattenedPropertyMap);
    PropertyMap inputPropertyMap = inputTableWithProperties.getPropertiesWithNames();

    // Moved columns are collected and removed from the input map only after the loop. This avoids
    // changing the map while walking it, and it stops the final close of the input table from
    // closing columns the output now owns.
    Set<String> propertiesToRemoveFromInputPropertyMap = new HashSet<>();
    inputPropertyMap
        .forEach((propName, prop) -> {
          boolean flattened =
              flattenOrCopyProperty(columnsToFlatten, dataStructureFactory,
                  numRows, flattenedPropertyMap, propName, prop, inPlace);
          if (inPlace && !flattened) {
            propertiesToRemoveFromInputPropertyMap.add(propName);
          }
        });
    propertiesToRemoveFromInputPropertyMap.forEach(inputPropertyMap::remove);

    if (inPlace) {
      AutoCloseableHelper.closeAll(inputTableWithProperties);
    }

    return flattenedRowTableWithProperties;
  }

  private void checkAllColumnsCanBeFlattened(
      GmEntityTableWithProperties<?> inputTableWithProperties) {
    PropertyMap inputPropertiesWithNames = inputTableWithProperties.getPropertiesWithNames();
    // Each column to flatten must be a vector of positive dimension, and none of its generated
    // names may already name an input column.
    columnsToFlatten.forEach(
        columnName -> {
          GmProperty<?> property = inputPropertiesWithNames.get(columnName);
          int dimension = property.getDimension();
          checkIsVectorColumn(dimension, columnName);
          checkAllColumnDimensionsCanBeAdded(inputPropertiesWithNames, columnName, dimension);
        }
    );
  }

  private void checkIsVectorColumn(int dimension, String columnName) {
    if (dimension <= 0) {
      throw new IllegalArgumentException(
          ErrorMessages.getMessage("FLATTENED_PROPERTY_IS_NOT_A_VECTOR_PROPERTY", columnName));
    }
  }

  private void checkAllColumnDimensionsCanBeAdded(PropertyMap inputPropertiesWithNames,
      String columnName, int dimension) {
    // For a column emb of dimension 3 this checks emb_0, emb_1 and emb_2; if any of them is
    // already present in the input, the transform is aborted.
    for (int d = 0; d < dimension; ++d) {
      String flattenedColumnName = getFlattenedColumnName(columnName, d);
      if (inputPropertiesWithNames.containsKey(flattenedColumnName)) {
        throw new IllegalStateException("cannot flatten the column " + columnName + " because "
            + flattenedColumnName +
            " is already another column in the frame");
      }
    }
  }

  /**
   * Returns true only when the column was flattened; a false result under inPlace tells the caller
   * that the column was moved into the output.
   */
  private boolean flattenOrCopyProperty(Set<String> columnsToFlatten,
      DataStructureFactory dataStructureFactory,
      long numRows, PropertyMap flattenedPropertyMap, String propName,
      GmProperty<?> property, boolean inPlace) {
    GmProperty<?> sourceProperty = property;
    String propertyName = propName;
    if (columnsToFlatten.contains(propName)) {
      flattenColumn(dataStructureFactory, numRows, flattenedPropertyMap, sourceProperty,
          propertyName, inPlace);
      return true;
    } else {
      copyColumn(dataStructureFactory, flattenedPropertyMap, sourceProperty, propertyName, inPlace);
    }
    return false;
  }

  private void copyColumn(DataStructureFactory dataStructureFactory,
      PropertyMap flattenedPropertyMap, GmProperty<?> sourceProperty, String propertyName,
      boolean inPlace) {
    GmProperty<?> copiedProperty;
    // In place, the same property object is shared with the output instead of cloned, so no data
    // is copied.
    if (inPlace) {
      copiedProperty = sourceProperty;
    } else {
      copiedProperty = GmPropertyUtil.clonePropertyParallel(dataStructureFactory, sourceProperty);
    }
    flattenedPropertyMap.put(propertyName, copiedProperty);
  }

  private void flattenColumn(DataStructureFactory dataStructureFactory, long numRows,
      PropertyMap flattenedPropertyMap, GmProperty<?> sourceProperty, String propertyName,
      boolean inPlace) {
    int dimension = sourceProperty.getDimension();
    PropertyType type = sourceProperty.getType();
    @SuppressWarnings("unchecked") GmProperty<Vect<?>> vectProperty =
        (GmProperty<Vect<?>>) sourceProperty;
    GmProperty<?>[] flattenedProperties = new GmProperty[dimension];
    for (int d = 0; d < dimension; ++d) {
      String flattenedPropertyName = getFlattenedColumnName(propertyName, d);
      // Each component column is allocated by size only, without the vector dimension, using the
      // vector's element type and one slot per row.
      GmProperty<?> flattenedProperty =
          JavaPropertyFactory.allocatePropertyForSize(dataStructureFactory, type, numRows);
      flattenedProperties[d] = flattenedProperty;
      flattenedPropertyMap.put(flattenedPropertyName, flattenedProperty);
    }
    // Fills every component column from the vector property once all of them are allocated and
    // registered.
    VectHelpers.flattenVectorProperty(numRows, dimension, vectProperty, flattenedProperties);
    if (inPlace) {
      AutoCloseableHelper.closeAll(sourceProperty);
    }
  }

  /**
   * Component d of column emb is named emb_d, for example emb_0; the clash check uses this same
   * naming.
   */
  private String getFlattenedColumnName(String columnName, int d) {
    return columnName + "_" + d;
  }

}
