/*
 * Keyed collection of GmVertexTableWithProperties objects. It is either empty or built from a
 * graph's vertex tables paired with a dictionary of plain vertex tables. clone goes through a
 * private copy constructor whose copying rules come from the superclass.
 */
package oracle.pgx.runtime;

/**
 * Dictionary for {@link GmVertexTableWithProperties} instances.
 *
 */
public class GmVertexTableWithPropertiesDictionary extends EntityTableWithPropertiesDictionary<GmVertexTable, GmVertexTableWithProperties> {

  /** Creates a new empty {@link GmVertexTableWithPropertiesDictionary}. */
  public GmVertexTableWithPropertiesDictionary() {

  }

  GmVertexTableWithPropertiesDictionary(GmGraphWithProperties graphWithProperties,
      GmVertexTableDictionary tableDictionary) {
    super(graphWithProperties.getVertexTables(), tableDictionary);
  }


  private GmVertexTableWithPropertiesDictionary(GmVertexTableWithPropertiesDictionary other) {
    super(other);
  }

  @Override
  public GmVertexTableWithPropertiesDictionary clone() {
    return new GmVertexTableWithPropertiesDictionary(this);
  }

}
