/*
 * Base for properties whose values identify graph entities. A homogeneous property keeps them in a
 * typed index array. A heterogeneous one keeps a LongArray whose longs pack a table index in the
 * upper 16 bits and an entity index in the lower 48, read against a table dictionary. The
 * constructor requires exactly one of the two arrays. For the packed layout it also requires that
 * the dictionary's tables and sizes fit that bit split. Locking, freeing, closing, size and
 * allocation checks forward to whichever array is set.
 */
package oracle.pgx.runtime.property.impl;

import java.util.Objects;
import java.util.concurrent.ForkJoinTask;

import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.runtime.EntityTable;
import oracle.pgx.runtime.EntityTableDictionary;
import oracle.pgx.runtime.EntityTableWithProperties;
import oracle.pgx.runtime.EntityTableWithPropertiesDictionary;
import oracle.pgx.runtime.property.GmGraphProperty;
import oracle.pgx.runtime.util.SynchronizedMemoryResource;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.LongArray;

public abstract class GraphProperty<
                        EntityIndexArrayType extends ArrayInterface & SynchronizedMemoryResource,
                        TableType extends EntityTable,
                        TableWithPropertiesType extends EntityTableWithProperties<TableType>,
                        TableDictionaryType extends EntityTableDictionary<TableType>,
                        TableWithPropertiesDictionaryType extends EntityTableWithPropertiesDictionary<TableType, TableWithPropertiesType>>
        implements
        GmGraphProperty<TableType, TableWithPropertiesType, TableDictionaryType, TableWithPropertiesDictionaryType>,
        SynchronizedMemoryResource {

    private final static int TABLE_SHIFT = 64 - 16; // the upper 16 bits of the long hold the table index
    /**
     * NUM_MAX_ENTITIES is 2^48, and ENTITY_MASK is 2^48 - 1, the low 48 bits all set.
     */
    private final static long NUM_MAX_ENTITIES = 1L << TABLE_SHIFT;
    /**
     * The all-ones table value 65535 is reserved: decodeTableIndex maps it to -1, so real tables
     * must be numbered 0 to 65534.
     */
    private final static int NUM_MAX_TABLES = (1 << (64 - TABLE_SHIFT)) - 1; // 2^16 - 1
    private final static long ENTITY_MASK = NUM_MAX_ENTITIES - 1;
    /**
     * can be null for not heterogeneous properties
     */
    TableDictionaryType tableDictionary;
    /**
     * can be null for not heterogeneous properties
     */
    TableWithPropertiesDictionaryType tableWithPropertiesDictionary;

    /**
     * Set only for the packed layout; null whenever array is set.
     */
    final LongArray heterogeneousArray;

    public final EntityIndexArrayType array;

    /**
     * Element count of the largest table in the dictionary, or 0 if it has no tables; -1 in the
     * homogeneous layout, where it is unused.
     */
    private final long numMaxEntities;

    GraphProperty(TableWithPropertiesDictionaryType tableWithPropertiesDictionary,
            TableDictionaryType tableDictionary,
            EntityIndexArrayType array,
            LongArray heterogeneousArray) {
        this.tableDictionary = tableDictionary;
        this.tableWithPropertiesDictionary = tableWithPropertiesDictionary;
        if (heterogeneousArray != null) {
            this.heterogeneousArray = heterogeneousArray;

            if (array != null) {
                throw new IllegalStateException("only one array should be non-null");
            }
            this.array = null;
            // The dictionary must be non-null on this branch, since its tables are read here.
            numMaxEntities =
                    tableDictionary.getObjects().stream().mapToLong(oracle.pgx.runtime.common.EntityTable::numElements)
                            .max().orElse(0);
            int maxTableIndex =
                    tableDictionary.getObjectToCodeWord().values().stream().mapToInt(t -> t).max().orElse(0);

            // Rejects the dictionary if any table holds more than 2^48 elements or any code word
            // reaches 65535, the reserved value.
            if (numMaxEntities > NUM_MAX_ENTITIES || maxTableIndex >= NUM_MAX_TABLES) {
                throw new IllegalStateException(ErrorMessages.getMessage("NOT_ENOUGH_BITS_TO_CREATE_GRAPH_PROPERTY"));
            }

        } else {
            if (array == null) {
                throw new IllegalStateException("one of the 2 arrays should be non null");
            }
            this.array = array;
            this.heterogeneousArray = null;
            numMaxEntities = -1;
        }
    }

    @Override
    public final boolean supportsHeterogeneous() {
        // Both are required, so clearing the dictionary through setTableDictionary makes this
        // false even while packed data exists.
        return tableDictionary != null && heterogeneousArray != null;
    }

    @Override
    public final void setTableDictionary(TableDictionaryType tableDictionary) {
        this.tableDictionary = tableDictionary;
    }

    @Override
    public final TableDictionaryType getTableDictionary() {
        return this.tableDictionary;
    }

    @Override
    public final void setTableWithPropertiesDictionary(TableWithPropertiesDictionaryType tableWithPropertiesDictionary) {
        this.tableWithPropertiesDictionary = tableWithPropertiesDictionary;
    }

    @Override
    public final TableWithPropertiesDictionaryType getTableWithPropertiesDictionary() {
        return this.tableWithPropertiesDictionary;
    }

    @Override
    public long getEncodedTableAndIndex(long idx) {
        // Only for the packed layout; heterogeneousArray is null otherwise, and this throws
        // NullPointerException.
        return heterogeneousArray.get(idx);
    }

    @Override
    public int decodeTableIndex(long encodedTableAndIndex) {
        // The unsigned shift yields the top 16 bits as 0 to 65535. For example, -1L gives 65535,
        // which maps to -1; this is how the -1 start values in subclasses decode.
        int tableIndex = (int) (encodedTableAndIndex >>> TABLE_SHIFT);

        if (tableIndex == NUM_MAX_TABLES) {
            return -1;
        } else {
            return tableIndex;
        }
    }

    @Override
    public long decodeEntityIndex(long encodedTableAndIndex) {
        long index = encodedTableAndIndex & ENTITY_MASK;
        // Low 48 bits greater than numMaxEntities, the size of the biggest table, are reported as
        // -1.
        if (index > numMaxEntities) {
            return -1;
        } else {
            return index;
        }
    }

    @Override
    public long encodeTableAndIndex(int table, long val) {
        // val is masked to 48 bits but table is not. So table -1 sets all 16 upper bits and comes
        // back from decodeTableIndex as -1. For example, table 3 with index 10 encodes to 3 * 2^48
        // + 10 and decodes back to 3 and 10.
        return (((long) table) << TABLE_SHIFT) | (val & ENTITY_MASK);
    }

    @Override
    public void setEncodedTableAndIndex(long idx, long encodedTableAndIndex) {
        heterogeneousArray.set(idx, encodedTableAndIndex);
    }

    @Override
    public final long getSizeInBytes() {
        if (this.array != null) {
            return array.getSizeInBytes();
        } else {
            return this.heterogeneousArray.getSizeInBytes();
        }
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        GraphProperty that = (GraphProperty) o;

        // Both sides must use the same layout. For the packed layout only the table dictionary is
        // compared, not the table-with-properties dictionary.
        if (supportsHeterogeneous() != that.supportsHeterogeneous()) {
            return false;
        }

        // Inside a ForkJoinPool worker both layouts compare sequentially; outside one, the packed
        // array is compared in parallel.
        if (ForkJoinTask.inForkJoinPool()) {
            if (this.heterogeneousArray != null) {
                final boolean dictionariesEqual = Objects.equals(this.tableDictionary, that.tableDictionary);
                if (!dictionariesEqual) {
                    return false;
                }

                return ArrayUtils.arrayEqualsSequential(this.heterogeneousArray, that.heterogeneousArray);
            } else {
                return ArrayUtils.arrayEqualsSequential(this.array, that.array);
            }
        } else {
            if (this.heterogeneousArray != null) {
                final boolean dictionariesEqual = Objects.equals(this.tableDictionary, that.tableDictionary);
                if (!dictionariesEqual) {
                    return false;
                }

                return ArrayUtils.arrayEqualsParallel(this.heterogeneousArray, that.heterogeneousArray);
            } else {
                return ArrayUtils.arrayEqualsSequential(this.array, that.array);
            }
        }
    }

    @Override
    public final int hashCode() {
        // may cause linear runtime in hash tables... just make sure to avoid storing arrays in hashsets...
        return 42;
    }

    @Override
    public void lock() {
        if (array != null) {
            array.lock();
        } else {
            heterogeneousArray.lock();
        }
    }

    @Override
    public final boolean tryLock() {
        if (array != null) {
            return array.tryLock();
        } else {
            return heterogeneousArray.tryLock();
        }
    }

    @Override
    public final void unlock() {
        if (array != null) {
            array.unlock();
        } else {
            heterogeneousArray.unlock();
        }
    }

    @Override
    public void free() {
        if (array != null) {
            array.free();
        } else {
            heterogeneousArray.free();
        }
    }

    @Override
    public final void close() {
        if (array != null) {
            array.close();
        } else {
            heterogeneousArray.close();
        }
    }

    @Override
    public final boolean isAllocated() {
        if (array != null) {
            return array.isAllocated();
        }
        return heterogeneousArray.isAllocated();
    }
}
