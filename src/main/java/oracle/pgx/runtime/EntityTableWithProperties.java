package oracle.pgx.runtime;

import java.util.List;

import oracle.pgx.common.Measurable;
import oracle.pgx.common.util.MemoryResource;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

/**
 * This interface is the runtime representation of a vertex or edge table which contains all required properties.
 * The same interface is used for vertex and edge tables because they have a similar API.
 */
public interface EntityTableWithProperties<EntityTableType extends EntityTable> extends MemoryResource, Measurable {

  /**
   * The table that holds the structure, while the properties are kept alongside it.
   */
  public EntityTableType getEntityTable();

  public List<GmProperty<?>> getProperties();

  public PropertyMap getPropertiesWithNames();

  /**
   * The label property may be null when the table has no labels.
   */
  public GmProperty<?> getLabels();

}
