/*
 * Stores one long per edge slot. A homogeneous property keeps these in a plain LongArray. A
 * heterogeneous one keeps them in GraphProperty's packed array, where each value holds an
 * edge-table index and an edge index. Exactly one of the two arrays is set, depending on which
 * constructor ran, and every accessor below branches on array != null. createProperty picks the
 * layout from the graph, and both public sized constructors start every slot at -1. In the packed
 * layout the dictionaries travel with the data on clone and copy.
 */
package oracle.pgx.runtime.property.impl;

import oracle.pgx.common.Pair;
import oracle.pgx.common.types.PropertyType;
import oracle.pgx.runtime.GmEdgeTable;
import oracle.pgx.runtime.GmEdgeTableDictionary;
import oracle.pgx.runtime.GmEdgeTableWithProperties;
import oracle.pgx.runtime.GmEdgeTableWithPropertiesDictionary;
import oracle.pgx.runtime.GmGraph;
import oracle.pgx.runtime.GmGraphWithProperties;
import oracle.pgx.runtime.property.GmEdgeProperty;
import oracle.pgx.runtime.property.GmProperty;
import oracle.pgx.runtime.util.arrays.ArrayUtils;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DataStructureFactoryUtils;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.LongArray;

public final class EdgeProperty
        extends
        GraphProperty<LongArray, GmEdgeTable, GmEdgeTableWithProperties, GmEdgeTableDictionary, GmEdgeTableWithPropertiesDictionary>
        implements
        GmEdgeProperty {

    /**
     * @deprecated use {@link #EdgeProperty(DataStructureFactory, long)}
     */
    @Deprecated
    public EdgeProperty(long size) {
        // Same as the factory constructor, using the process-wide factory from
        // DataStructureFactoryUtils.
        this(DataStructureFactoryUtils.getDataStructureFactory(), size);
    }

    public EdgeProperty(DataStructureFactory dataStructureFactory, long size) {
        // The delegated constructor stores the new array in this.array, so the fill below writes
        // into it and each of the size slots starts at -1.
        this(dataStructureFactory.allocateLongArray(size));
        ArrayUtils.fillSequential(this.array, -1L, 0, size);
    }

    /**
     * Packed layout with an empty table-with-properties dictionary and the graph's own edge table
     * dictionary.
     */
    public EdgeProperty(DataStructureFactory dataStructureFactory, GmGraph graph, long size) {
        this(dataStructureFactory, new Pair<>(new GmEdgeTableWithPropertiesDictionary(), graph.getEdgeTableDictionary()),
                size);
    }

    public EdgeProperty(DataStructureFactory dataStructureFactory, GmGraphWithProperties graphWithProperties, long size) {
        this(dataStructureFactory, getEdgeTableDictionaries(graphWithProperties), size);
    }

    private EdgeProperty(DataStructureFactory dataStructureFactory,
            Pair<GmEdgeTableWithPropertiesDictionary, GmEdgeTableDictionary> dictionaries, long size) {
        // Passing null as the homogeneous array sends GraphProperty's constructor down its packed
        // branch, which checks the dictionary against the 16/48-bit limits. The array is allocated
        // with NO_INIT, so the explicit -1 fill sets the start values. -1 decodes to table -1
        // because its upper 16 bits are 0xFFFF, the reserved table value.
        this(dictionaries.getFirst(), dictionaries.getSecond(), null,
                dataStructureFactory.allocateLongArray(size, Initialize.NO_INIT));
        ArrayUtils.fillSequential(heterogeneousArray, -1L, 0, size);
    }

    public EdgeProperty(LongArray array) {
        // The dictionaries are empty rather than null, but supportsHeterogeneous still returns
        // false because heterogeneousArray is null.
        this(new GmEdgeTableWithPropertiesDictionary(), new GmEdgeTableDictionary(), array, null);
    }

    private EdgeProperty(GmEdgeTableWithPropertiesDictionary tableWithPropertiesDictionary,
            GmEdgeTableDictionary tableDictionary, LongArray homogeneous, LongArray heterogeneousArray) {
        super(tableWithPropertiesDictionary, tableDictionary, homogeneous, heterogeneousArray);
    }

    private static Pair<GmEdgeTableWithPropertiesDictionary, GmEdgeTableDictionary> getEdgeTableDictionaries(
            GmGraphWithProperties graphWithProperties) {
        GmEdgeTableDictionary tableDictionary = graphWithProperties.getGraph().getEdgeTableDictionary();
        return new Pair<>(graphWithProperties.getEdgeTableWithPropertiesDictionary(), tableDictionary);
    }

    public static EdgeProperty createProperty(GmGraphWithProperties graph, long size,
            DataStructureFactory dataStructureFactory) {
        // Only a heterogeneous graph gets the packed layout; otherwise the graph's dictionaries
        // are not used and a plain -1-filled array is built.
        if (graph.isHeterogeneous()) {
            return new EdgeProperty(dataStructureFactory, graph, size);
        }
        return new EdgeProperty(dataStructureFactory, size);
    }

    /**
     * Exactly one array is non-null, so the value is read from or written to whichever layout this
     * property uses.
     */
    @Override
    public final long get(long idx) {
        return array != null ? array.get(idx) : heterogeneousArray.get(idx);
    }

    @Override
    public final void set(long idx, long val) {
        if (array != null) {
            array.set(idx, val);
        } else {
            heterogeneousArray.set(idx, val);
        }
    }

    @Override
    public Long GET(long idx) {
        return get(idx);
    }

    /**
     * Unboxes val, so a null Long throws NullPointerException.
     */
    @Override
    public void SET(long idx, Long val) {
        set(idx, val);
    }

    @Override
    public void fill(Long val, long fromIndex, long toIndex) {
        if (array != null) {
            ArrayUtils.fillSequential(array, val, fromIndex, toIndex);
        } else {
            ArrayUtils.fillSequential(heterogeneousArray, val, fromIndex, toIndex);
        }
    }

    @Override
    public final long size() {
        if (array != null) {
            return array.length();
        } else {
            return heterogeneousArray.length();
        }
    }

    @Override
    public EdgeProperty clone() {
        // A packed clone gets its own clones of both dictionaries, with the table-with-properties
        // one allowed to be null. A homogeneous clone gets fresh empty dictionaries from the
        // one-argument constructor.
        if (heterogeneousArray != null) {
            final GmEdgeTableWithPropertiesDictionary newTableWithPropertiesDictionary =
                    tableWithPropertiesDictionary != null ? tableWithPropertiesDictionary.clone() : null;
            return new EdgeProperty(newTableWithPropertiesDictionary, tableDictionary.clone(), null,
                    heterogeneousArray.clone());
        } else {
            return new EdgeProperty(this.array.clone());
        }
    }

    @Override
    public void copy(long fromIndex, GmProperty<Long> o, long toIndex, long length) {
        // Only an exact EdgeProperty is accepted, not a subclass or another long property;
        // anything else is IllegalArgumentException.
        if (o.getClass() != EdgeProperty.class) {
            throw new IllegalArgumentException();
        }

        final EdgeProperty other = (EdgeProperty) o;

        // Both sides must use the same layout, since packed longs and plain longs are read
        // differently.
        if (supportsHeterogeneous() != other.supportsHeterogeneous()) {
            throw new IllegalStateException(
                    "tried to perform copy between heterogeneous edge property and homogeneous");
        }

        // This property's dictionaries go along with the data to the other, since copied encoded
        // values only decode against the tables they were written with.
        if (heterogeneousArray != null) {
            // Replaces the target's dictionaries, which also changes how its slots outside the
            // copied range decode. A null table-with-properties dictionary here leaves the
            // target's unchanged.
            other.tableDictionary = this.tableDictionary.clone();
            if (this.tableWithPropertiesDictionary != null) {
                other.tableWithPropertiesDictionary = this.tableWithPropertiesDictionary.clone();
            }

            ArrayUtils.arrayCopySequential(heterogeneousArray, fromIndex, other.heterogeneousArray, toIndex, length);
        } else {
            ArrayUtils.arrayCopySequential(array, fromIndex, other.array, toIndex, length);
        }
    }

    @Override public PropertyType getType() {
        return PropertyType.EDGE;
    }
}
