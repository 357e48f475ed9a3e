/*
 * A set-valued string property that passes every string through a StringPool before handing it to
 * the inherited set storage, both for single adds and for whole-set replacement.
 */
package oracle.pgx.runtime.property.impl;

import it.unimi.dsi.fastutil.objects.ObjectOpenHashSet;

import java.util.Set;

import oracle.pgx.runtime.string.StringPool;
import oracle.pgx.runtime.util.arrays.GenericArray;

public class PooledStringVariableSetProperty extends StringVariableSetProperty {
    private final StringPool stringPool;

    public PooledStringVariableSetProperty(long size, StringPool stringPool) {
        super(size);
        this.stringPool = stringPool;
    }

    /**
     * Creates the property with a string pool, if string pooling is activated.
     *
     * @throws IllegalStateException if string pooling is not activated
     */
    public PooledStringVariableSetProperty(long size) {
        // The supplier throws the IllegalStateException itself instead of returning it; the effect
        // is the same.
        this(size, StringPool.createStringPoolIfActivated().orElseThrow(() -> {
            throw new IllegalStateException("string pool is not configured to use");
        }));
    }

    private PooledStringVariableSetProperty(GenericArray<Set> sets, StringPool stringPool) {
        super(sets);

        this.stringPool = stringPool;
    }

    @Override
    public void add(long idx, String val) {
        String pooledVal = stringPool.store(val);
        super.add(idx, pooledVal);
    }

    @Override
    public void SET(long idx, Set<String> val) {
        // A new set of pooled references is built, so the caller's set object is not the one
        // stored.
        Set<String> pooledVal = new ObjectOpenHashSet<>();
        for (String string : val) {
            pooledVal.add(stringPool.store(string));
        }

        super.SET(idx, pooledVal);
    }

    @Override
    public PooledStringVariableSetProperty clone() {
        // The new instance receives this instance's sets array and pool through the private
        // constructor.
        return new PooledStringVariableSetProperty(sets, stringPool);
    }
}
