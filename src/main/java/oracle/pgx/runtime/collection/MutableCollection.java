/*
 * Collections declaring this interface report isMutable as true, and toMutable returns the
 * collection's own clone.
 */
package oracle.pgx.runtime.collection;

public interface MutableCollection<T> extends GmCollection<T> {

    @Override
    public default boolean isMutable() {
        return true;
    }

    /**
     * Narrows clone's return type so that toMutable can return its result without a cast.
     */
    @Override
    public MutableCollection clone();

    @Override
    public default MutableCollection toMutable() {
        return this.clone();
    }
}
