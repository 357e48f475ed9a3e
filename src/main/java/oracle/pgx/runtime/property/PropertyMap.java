package oracle.pgx.runtime.property;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * PropertyMap is an implementation of LinkedHashMap mapping property names to instances of GmProperty.
 */
public class PropertyMap extends LinkedHashMap<String, GmProperty<?>> {

    /**
     * Being a LinkedHashMap, iteration follows insertion order of property names.
     */
    public PropertyMap() {
    }

    public PropertyMap(int initialCapacity) {
        super(initialCapacity);
    }

    public PropertyMap(Map<? extends String, ? extends GmProperty<?>> m) {
        super(m);
    }
}
