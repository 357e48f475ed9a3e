package oracle.pgx.runtime;

import java.util.List;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

public interface RowTableWithProperties<RowTableType extends RowTable> extends EntityTableWithProperties<RowTableType> {

    default RowTableType getRowTable() {
        // Unchecked because of erasure; a table of another type surfaces as ClassCastException
        // where the result is used.
        return (RowTableType) getEntityTable();
    }

    /**
     * Gets a list of all {@code GmProperty}s.
     *
     * @return list of {@code GmProperty}s
     */
    default List<GmProperty<?>> getRowProps() {
        // Row properties are the entity properties under another name.
        return getProperties();
    }

    /**
     * Gets a map of property names (String) to {@code GmProperty} objects
     */
    default PropertyMap getRowPropertiesWithNames() {
        return this.getPropertiesWithNames();
    }
}
