/*
 * Pairs a named PropertyMap with an entity table that subclasses supply through getEntityTable.
 * Static helpers either build a map with generated names or clone every property into a new map.
 * Whether close releases the properties depends on the isResourceOwner flag set at construction.
 * Size reporting adds the property sizes to the table's own size, and validate checks each
 * property's length against the table's element count.
 */
package oracle.pgx.runtime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;
import oracle.pgx.runtime.util.GmPropertyUtil;
import oracle.pgx.runtime.util.Validations;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implement commons attributes and methods of entity table with properties.
 *
 * @param <EntityTableType> The type of the entity table used internally. Note that
 * you should always try to reference the type of the EntityTableWithProperties to
 * preserve the fact that EntityTableType<: EntityTable.
 *
 *
 * For instance, do
 * <pre>
 * class GmEdgeTableWithProperties<EdgeTableType extends EdgeTable> extends
 * GmEntityTableWithProperties<EdgeTableType> {
 *     public EdgeTableType getEdgeTable() {...}
 * }
 * </pre>
 *
 * And not:
 * <pre>
 * class GmEdgeTableWithProperties extends GmEntityTableWithProperties<EdgeTable> {
 *     public EdgeTable getEdgeTable() {...}
 * }
 * </pre>
 *
 **/
public abstract class GmEntityTableWithProperties<EntityTableType extends EntityTable> implements
                                                                                       EntityTableWithProperties<EntityTableType> {
  private static final Logger LOG = LoggerFactory.getLogger(GmEntityTableWithProperties.class);
  /**
   * When false, close does nothing, so the properties are left open.
   */
  boolean isResourceOwner;
  /**
   * Shared and mutable: getPropertiesWithNames returns this same map, so changes made through it
   * alter this table's properties directly.
   */
  protected final PropertyMap properties;

  GmEntityTableWithProperties(PropertyMap properties, boolean isResourceOwner) {
    this.isResourceOwner = isResourceOwner;
    this.properties = properties;
  }

  protected static <T, P extends GmProperty<T>> P cloneProperty(
          DataStructureFactory dataStructureFactory, P property) {
    // A null property yields null instead of being passed to the cloning utility.
    if (property == null) {
      return null;
    }
    return GmPropertyUtil.clonePropertyParallel(dataStructureFactory, property);
  }

  static PropertyMap propertyMapWithDefaultNames(List<GmProperty<?>> properties) {
    PropertyMap propertyMap = new PropertyMap();
    if (properties != null) {
      for (int i = 0; i < properties.size(); i++) {
        // Names follow list position, so a two-element list gives the keys anonymous_0 and
        // anonymous_1. A null list gives an empty map.
        propertyMap.put("anonymous_" + i, properties.get(i));
      }
    }
    return propertyMap;
  }

  static PropertyMap cloneProperties(final DataStructureFactory dataStructureFactory,
          final PropertyMap props) {
    // Each value is cloned with clonePropertyParallel and stored under its original key in a new
    // map.
    final PropertyMap clonedProperties = new PropertyMap();
    for (Map.Entry<String, GmProperty<?>> property : props.entrySet()) {
      final GmProperty<?> clonedProperty =
              GmPropertyUtil.clonePropertyParallel(dataStructureFactory, property.getValue());
      clonedProperties.put(property.getKey(), clonedProperty);
    }
    return clonedProperties;
  }

  @Override
  public void close() {
    if (isResourceOwner) {
      AutoCloseableHelper.closeAll(properties.values());
    }
  }

  @Override
  public List<GmProperty<?>> getProperties() {
    // Copies the current values in the map's iteration order and wraps the copy as read-only, so
    // later changes to the map don't appear in the returned list.
    return Collections.unmodifiableList(new ArrayList<>(properties.values()));
  }

  public final GmProperty<?> getPropertyByName(String propertyName) {
    return getPropertiesWithNames().get(propertyName);
  }

  @Override
  public PropertyMap getPropertiesWithNames() {
    return properties;
  }

  public void addPropertiesWithNames(Map<String, GmProperty<?>> properties) {
    // putAll replaces any existing property that has the same name.
    getPropertiesWithNames().putAll(properties);
  }

  public void addPropertyByName(String propertyName, GmProperty<?> property) {
    getPropertiesWithNames().put(propertyName, property);
  }

  public void setPropertiesWithNames(Map<String, GmProperty<?>> properties) {
    // Clearing first makes this a full replacement rather than a merge.
    getPropertiesWithNames().clear();
    addPropertiesWithNames(properties);
  }

  @Override
  public long getSizeInBytes() {
    EntityTable table = getEntityTable();
    // The table's own size is the base; for example, a 1000-byte table with properties of 400 and
    // 600 bytes reports 2000.
    long bytes = table.getSizeInBytes();
    LOG.info("Table without property total size " + bytes + "B");
    long propertiesSize = 0;
    for (GmProperty<?> ep : properties.values()) {
      long propSize = ep.getSizeInBytes();
      propertiesSize += propSize;
    }
    bytes += propertiesSize;
    LOG.info("Table properties total size " + propertiesSize + "B");
    return bytes;
  }

  public abstract void invalidateCaches();

  public void validate() {
    // Each property must have exactly one value per table element; assertEquals is given the
    // property's class along with the two counts.
    final long numElements = getEntityTable().numElements();
    properties.values()
            .forEach(gmProperty -> Validations.assertEquals(numElements, gmProperty.size(),
                    gmProperty.getClass()));
  }
}
