/*
 * Pairs a GmRowTable with a property map so the two can be handled as one row table with
 * properties. Closing first runs the inherited close and then releases the wrapped row table.
 * Label lookup is not supported, because row tables carry no labels.
 */
package oracle.pgx.runtime;

import oracle.pgx.common.util.AutoCloseableHelper;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.property.PropertyMap;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Specialized implementation of {@link RowTableWithProperties} for {@link GmRowTable}
 *
 */
public class GmRowTableWithProperties extends GmEntityTableWithProperties<GmRowTable> implements
        RowTableWithProperties<GmRowTable> {
    private final GmRowTable rowTable;

    /**
     * @param rowTable row table to wrap
     * @param properties property mapping
     */
    public GmRowTableWithProperties(GmRowTable rowTable, PropertyMap properties) {
        // Defaults isResourceOwner to true.
        this(rowTable, properties, true);
    }

    public GmRowTableWithProperties(GmRowTable rowTable, PropertyMap properties, boolean isResourceOwner) {
        super(properties, isResourceOwner);
        this.rowTable = rowTable;
    }

    @Override
    public void close() {
        super.close();
        AutoCloseableHelper.closeAll(rowTable);
    }

    @Override
    public void invalidateCaches() {
        // Nothing to do here
    }

    @Override
    public GmRowTable getEntityTable() {
        return rowTable;
    }

    @Override
    public GmProperty<?> getLabels() {
        // Always throws, so any caller asking a row table for labels fails here.
        throw new NotImplementedException("labels cannot be associted to row tables");
    }
}
