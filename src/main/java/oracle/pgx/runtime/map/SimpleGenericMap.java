/*
 * Stores a generic map's entries in a private HashMap and falls back to the parent's default key
 * and default-value supplier wherever a lookup misses. put, get and remove answer with
 * getDefaultValue() for absent keys, and get also inserts that default, so reads can grow the map.
 * Min and max queries route through getMinEntry and getMaxEntry, which throw in this class, so
 * only subclasses that override them support getMinKey, removeMax and the like.
 */
package oracle.pgx.runtime.map;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

/**
 * Map which implements storage using {@link HashMap}.
 */
public class SimpleGenericMap<Key, Value> extends GenericMap<Key, Value> {
    /**
     * The only storage; keySet, values and entrySet hand out HashMap's live views of it.
     */
    private final Map<Key, Value> data = new HashMap<>();

    public SimpleGenericMap(Key defaultKey, Supplier<Value> defaultValueSupplier) {
        super(defaultKey, defaultValueSupplier);
    }

    /**
     * Wraps the fixed default in a supplier that returns the same instance on every call, so every
     * key defaulted this way shares one object.
     */
    public SimpleGenericMap(Key defaultKey, Value defaultValue) {
        this(defaultKey, () -> defaultValue);
    }

    public SimpleGenericMap(SimpleGenericMap<Key, Value> o) {
        // Keeps the source's default supplier, and copies entries shallowly: values are shared
        // with the source.
        this(o.getDefaultKey(), o.getDefaultValueSupplier());
        data.putAll(o.data);
    }

    /**
     * Returns the previous value when the key existed and otherwise the default, never HashMap's
     * null for a new key. For example, put(k, v) on an empty map returns getDefaultValue() and
     * leaves size 1.
     */
    @Override
    public final Value put(Key key, Value value) {
        if (hasKey(key)) {
            return data.put(key, value);
        } else {
            data.put(key, value);
            return getDefaultValue();
        }
    }

    /**
     * Works as get-or-insert: a missing key is first stored with getDefaultValue(). After get(k)
     * on an empty map, hasKey(k) is true and size() is 1.
     */
    @Override
    public final Value get(Key key) {
        if (!hasKey(key)) {
            data.put(key, getDefaultValue());
        }
        return data.get(key);
    }

    /**
     * An absent key leaves the map unchanged and yields the default value rather than null, so the
     * caller cannot tell a miss from a stored default.
     */
    @Override
    public final Value remove(Key key) {
        if (hasKey(key)) {
            return data.remove(key);
        } else {
            return getDefaultValue();
        }
    }

    @Override
    public final void clear() {
        data.clear();
    }

    @Override
    public final boolean hasKey(Key key) {
        return data.containsKey(key);
    }

    @Override
    public final Set<Key> keySet() {
        return data.keySet();
    }

    @Override
    public Collection<Value> values() {
        return data.values();
    }

    @Override
    public final Set<Map.Entry<Key, Value>> entrySet() {
        return data.entrySet();
    }

    @Override
    public final int size() {
        return data.size();
    }

    @Override
    public Key getMaxKey() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMaxEntry().getKey();
    }

    @Override
    public Key getMinKey() {
        if (empty()) {
            return getDefaultKey();
        }
        return getMinEntry().getKey();
    }

    @Override
    public Value getMaxValue() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMaxEntry().getValue();
    }

    @Override
    public Value getMinValue() {
        if (empty()) {
            return getDefaultValue();
        }
        return getMinEntry().getValue();
    }

    @Override
    public void removeMin() {
        if (empty()) {
            return;
        }
        remove(getMinKey());
    }

    @Override
    public void removeMax() {
        if (empty()) {
            return;
        }
        remove(getMaxKey());
    }

    /**
     * Estimates a flat 48 bytes per entry; for example, 10 entries give 480.
     */
    @Override
    public long getSizeInBytes() {
        return 48L * data.size();
    }

    @Override
    public SimpleGenericMap<Key, Value> clone() {
        return new SimpleGenericMap<>(this);
    }

    protected Map.Entry<Key, Value> getMinEntry() {
        throw new UnsupportedOperationException();
    }

    protected Map.Entry<Key, Value> getMaxEntry() {
        throw new UnsupportedOperationException();
    }
}
