/*
 * Specializes the entity-table-with-properties dictionary for edge tables, binding its two type
 * parameters to GmEdgeTable and GmEdgeTableWithProperties.
 */
package oracle.pgx.runtime;

public class GmEdgeTableWithPropertiesDictionary
    extends EntityTableWithPropertiesDictionary<GmEdgeTable, GmEdgeTableWithProperties> {

  public GmEdgeTableWithPropertiesDictionary() {
  }

  GmEdgeTableWithPropertiesDictionary(
      GmGraphWithProperties graphWithProperties,
      GmEdgeTableDictionary tableDictionary
  ) {
    super(graphWithProperties.getEdgeTables(), tableDictionary);
  }

  private GmEdgeTableWithPropertiesDictionary(GmEdgeTableWithPropertiesDictionary other) {
    super(other);
  }

  @Override
  public GmEdgeTableWithPropertiesDictionary clone() {
    // Copying goes through the private constructor so the clone keeps this subclass type rather
    // than the superclass type.
    return new GmEdgeTableWithPropertiesDictionary(this);
  }

}
