package oracle.pgx.runtime.property.index.impl;

import java.util.Set;

import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.impl.SingleValueStringSetProperty;
import oracle.pgx.runtime.property.index.GmLabelIndex;
import oracle.pgx.runtime.util.collections.lists.BigLongList;
import oracle.pgx.runtime.util.collections.lists.ReadOnlyBigLongList;
import oracle.pgx.runtime.util.collections.lists.ReadOnlyRangeBigLongList;

/**
 * {@link GmLabelIndex} that can only be used if the underlying {@link SingleValueStringSetProperty}
 * is actually storing a single value for each entity it is associated with.
 *
 */
public class SingleValueStringSetPropertyIndex implements GmLabelIndex {
    private final SingleValueStringSetProperty prop;

    /**
     * These are the distinct labels of the property. A label outside this set matches no entity.
     */
    private final Set<String> labels;

    public static GmLabelIndex createFromProperty(SingleValueStringSetProperty prop) {
        // With multiple values per entity, search would wrongly report every entity for any stored
        // label.
        if (prop.isUsingFallback()) {
            throw new IllegalStateException("The SingleValueStringSetProperty is actually storing multiple values");
        }
        return new SingleValueStringSetPropertyIndex(prop);
    }

    private SingleValueStringSetPropertyIndex(SingleValueStringSetProperty prop) {
        this.prop = prop;
        this.labels = prop.getValue();
    }

    @Override
    public BigLongList search(String value) {
        if (labels.contains(value)) {
            // this index is only built if the property values only contain at most a single value
            // for each entity, so we know that every entity has the given label.
            return new ReadOnlyRangeBigLongList(0L, prop.size());
        } else {
            return ReadOnlyBigLongList.emptyList();
        }
    }

    @Override
    public GmProperty<?> getProperty() {
        return prop;
    }

    @Override
    public long getSizeInBytes() {
        // It reports zero bytes because it allocates nothing of its own and only refers to the
        // property's data.
        return 0;
    }

    @Override
    public void free() {
    }

    @Override
    public boolean isAllocated() {
        return true;
    }

    @Override
    public void close() {
    }

    @Override
    public void lock() {
    }

    @Override
    public boolean tryLock() {
        return true;
    }

    @Override
    public void unlock() {
    }
}
