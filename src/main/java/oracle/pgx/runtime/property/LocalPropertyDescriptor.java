/*
 * Pairs a property's name, type and nullability with the allocated GmProperty holding its values,
 * so callers can carry both together.
 */
package oracle.pgx.runtime.property;

import oracle.pgx.common.types.PropertyType;

public class LocalPropertyDescriptor extends PropertyDescriptor {

    private final GmProperty<?> property;

    public LocalPropertyDescriptor(
            String propertyName, PropertyType propertyType, boolean nullable, GmProperty<?> property
    ) {
        super(propertyName, propertyType, nullable);
        this.property = property;
    }

    public GmProperty<?> getProperty() {
        return property;
    }
}
