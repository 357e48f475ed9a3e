/*
 * Gives a string-property view of the loading result in which get is the only working member: it
 * returns the current edge label. Every other member, including GET, size, getType, clone, lock
 * and close, throws NotImplementedException. The view therefore works only where callers read
 * values through get, and not where a complete, sized or lockable property is needed.
 */
package oracle.pgx.filter.evaluation.loading;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.util.arrays.GenericArray;

import org.apache.commons.lang3.NotImplementedException;

/**
 * A GmStringProperty implementation that gives the loading filter access to the label
 * of the edge currently being loaded.
 */
public class IntermediateStringProperty implements GmStringProperty {

    /**
     * Only a reference is kept, and no label is copied, so each get reflects whatever label the
     * result reports at the moment of the call.
     */
    private final IntermediateLoadingResult loadingResult;

    public IntermediateStringProperty(IntermediateLoadingResult loadingResult) {
        this.loadingResult = loadingResult;
    }

    @Override
    public String get(long idx) {
        // There is a single current edge, so index 0 is the only meaningful index; with assertions
        // disabled, any index returns the same label.
        assert idx == 0;
        return loadingResult.getCurrentEdgeLabel();
    }

    @Override
    public void set(long idx, String val) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void setAll(long dstFrom, GenericArray<String> src, long srcFrom, long numValues) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void setAll(long dstFrom, Object[] src, int srcFrom, int numValues) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public String GET(long idx) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void SET(long idx, String val) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void fill(String val, long fromIndex, long toIndex) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public long size() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void copy(long fromIndex, GmProperty<String> other, long otherFromIndex, long length) {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public PropertyType getType() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public GmStringProperty clone() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public long getSizeInBytes() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void free() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void close() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public boolean isAllocated() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void lock() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public boolean tryLock() {
        throw new NotImplementedException("not implemented");
    }

    @Override
    public void unlock() {
        throw new NotImplementedException("not implemented");
    }
}
