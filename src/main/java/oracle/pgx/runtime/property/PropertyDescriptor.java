/*
 * Describes a property by name, type and whether it admits nulls, all fixed at construction.
 * LocalPropertyDescriptor extends it with the in-memory GmProperty that holds the values.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public abstract class PropertyDescriptor {

    private final String propertyName;
    private final PropertyType propertyType;
    private final boolean nullable;

    public PropertyDescriptor(String propertyName, PropertyType propertyType, boolean nullable) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
        this.nullable = nullable;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public PropertyType getPropertyType() {
        return propertyType;
    }

    public boolean isNullable() {
        return nullable;
    }
}
