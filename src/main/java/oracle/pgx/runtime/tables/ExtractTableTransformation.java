/*
 * Builds a new row table that holds a contiguous run of rows taken from the top or the bottom of
 * an input table. Each column's slice is copied into a newly allocated property of the same type
 * and dimension. When inPlace is set, the input columns and table are closed once their data has
 * been copied out, so the input must not be used afterwards.
 */
package oracle.pgx.runtime.tables;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.GmRowTable;
import oracle.pgx.runtime.GmRowTableWithProperties;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.JavaPropertyFactory;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public class ExtractTableTransformation implements
    TableTransformation<GmRowTableWithProperties, GmRowTableWithProperties> {

  private final boolean inPlace;
  private final boolean extractFromTop;
  private final long numExtractedRows;

  public ExtractTableTransformation(boolean inPlace, boolean extractFromTop,
      long numExtractedRows) {
    this.inPlace = inPlace;
    this.extractFromTop = extractFromTop;
    this.numExtractedRows = numExtractedRows;
  }

  @Override
  public GmRowTableWithProperties transform(DataStructureFactory dataStructureFactory,
      GmRowTableWithProperties inputTableWithProperties) {
    EntityTable inputTable = inputTableWithProperties.getEntityTable();
    long numInputRows = inputTable.numElements();
    // Asking for more rows than exist yields all of them instead of failing.
    long numOutputRows = Math.min(numInputRows, numExtractedRows);

    // From the bottom, the slice ends at the last row: 10 input rows with 3 requested gives offset
    // 7, so rows 7 to 9 become output rows 0 to 2.
    long startOffset = extractFromTop ? 0 : (numInputRows - numOutputRows);

    GmRowTable outputTable = new GmRowTable(dataStructureFactory);
    outputTable.overrideNumRows(numOutputRows);

    // Only tables whose keys map directly to row positions are accepted, since rows are sliced
    // purely by offset.
    if (!inputTable.getKeyMapping().isIdentityKeyMapping()) {
      throw new IllegalStateException("transformations on tables with key mappings is not supported");
    }

    PropertyMap outputPropertyMap = new PropertyMap();

    // Copy the properties, taking care of closing
    // any old properties if inPlace
    inputTableWithProperties.getPropertiesWithNames()
        .forEach(
            (propName, property) -> outputPropertyMap.put(propName, allocateAndCopyProperty
                (dataStructureFactory, numOutputRows, startOffset, property, inPlace)));

    if (inPlace) {
      AutoCloseableHelper.closeAll(inputTableWithProperties);
    }

    return new GmRowTableWithProperties(outputTable, outputPropertyMap);
  }

  private <T> GmProperty<T> allocateAndCopyProperty(DataStructureFactory dataStructureFactory,
      long numOutputRows, long startOffset, GmProperty<T> property, boolean inPlace) {
    @SuppressWarnings("unchecked") GmProperty<T> outputProperty =
        (GmProperty<T>) JavaPropertyFactory.allocatePropertyForSizeAndDimension(dataStructureFactory,
            property.getType(), numOutputRows, property.getDimension());
    // Copies numOutputRows values, starting at startOffset in the source, into the new property
    // starting at position 0.
    GmPropertyUtil.copyPropertyParallel(property, startOffset, outputProperty, 0, numOutputRows);
    if (inPlace) {
      AutoCloseableHelper.closeAll(property);
    }
    return outputProperty;
  }
}
