/*
 * Holds a property's name, type and nullability through the superclass, plus an array of
 * GmProperty instances and a set of property types. The constructor keeps the passed array and set
 * as given, and the getters hand back those same objects.
 */
package oracle.pgx.runtime.property;

import java.util.Set;

import oracle.pgx.common.types.PropertyType;

public class GlobalPropertyDescriptor extends PropertyDescriptor {

    /**
     * Same array object the caller passed in, so changes made through it are seen by every holder
     * of this descriptor.
     */
    private final GmProperty<?>[] properties;
    private final Set<PropertyType> allTypes;

    public GlobalPropertyDescriptor(String propertyName, PropertyType propertyType, Set<PropertyType> allTypes,
                                    boolean nullable, GmProperty<?>[] properties) {
        super(propertyName, propertyType, nullable);
        this.properties = properties;
        this.allTypes = allTypes;
    }

    public GmProperty<?>[] getProperties() {
        return properties;
    }

    public Set<PropertyType> getAllTypes() {
        return allTypes;
    }
}
