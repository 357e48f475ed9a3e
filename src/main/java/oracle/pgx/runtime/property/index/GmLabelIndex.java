/*
 * Picks the label index for a string-set property: the single-value index when a
 * SingleValueStringSetProperty is not in fallback mode, otherwise a StringSetPropertyIndex built
 * with arrays from the factory.
 */
package oracle.pgx.runtime.property.index;

import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.index.impl.SingleValueStringSetPropertyIndex;
import oracle.pgx.runtime.property.index.impl.StringSetPropertyIndex;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;

public interface GmLabelIndex extends GmPropertyIndex<String> {

    static GmLabelIndex createFromProperty(
        GmSetProperty<String> prop,
        DataStructureFactory dataStructureFactory
    ) {
        if (prop instanceof SingleValueStringSetProperty) {
            SingleValueStringSetProperty singleValueStringSetProperty = (SingleValueStringSetProperty) prop;
            if (!singleValueStringSetProperty.isUsingFallback()) {
                // SingleValueStringSetPropertyIndex is much more memory and cpu efficient but is
                // only usable if the set actually contains at most a single value.
                return SingleValueStringSetPropertyIndex.createFromProperty((SingleValueStringSetProperty) prop);
            }
        }
        // Reached for fallback single-value properties and all other types; this returns null when
        // prop is not ConvertibleToCsr.
        return StringSetPropertyIndex.createFromProperty(prop, dataStructureFactory);
    }
}
