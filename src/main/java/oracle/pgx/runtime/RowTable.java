package oracle.pgx.runtime;

import oracle.pgx.runtime.keymapping.KeyMapping;

public interface RowTable extends EntityTable {

    /**
     * Returns the number of rows in this table.
     *
     * @return the total number of rows in this table
     */
    default long numRows() {
        // A row count is the table's element count.
        return numElements();
    }

    @Override
    default KeyMapping getKeyMapping() {
        // The generic key mapping is the row key mapping, so implementers supply only
        // getRowKeyMapping.
        return getRowKeyMapping();
    }

    /**
     * Returns a {@link KeyMapping} over the row keys of this table.
     *
     * @return a {@link KeyMapping} over the keys of the rows in this table.
     */
    KeyMapping getRowKeyMapping();
}
