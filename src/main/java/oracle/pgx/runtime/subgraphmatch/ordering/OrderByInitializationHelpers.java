/*
 * Builds the per-solution sort keys and the index array used when ordering match solutions. The
 * allocate methods create one typed array per key, sized to the solution count, in a nullable or
 * plain form. The compute methods fill that array by evaluating a filter expression for each
 * solution. Every compute method funnels into computeSortData, a parallel loop that takes its
 * evaluation contexts from the caller's supplier and writes at solutionOffset plus the block-local
 * index, so a column can be filled block by block. The compute method for a key must use the same
 * value type and nullable flag as its allocator, because each one casts the array to the class
 * that flag selects.
 */
package oracle.pgx.runtime.subgraphmatch.ordering;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.temporal.ChronoField;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.FilterNodeType;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.PathEvaluationNode;
import oracle.pgx.runtime.Parallel;
import oracle.pgx.runtime.ThreadPool;
import oracle.pgx.runtime.property.impl.TimeWithTimezoneProperty;
import oracle.pgx.runtime.property.impl.TimestampWithTimezoneProperty;
import oracle.pgx.runtime.subgraphmatch.filter.EvaluationContextOverSolutionBlock;
import oracle.pgx.runtime.util.arrays.ArrayInterface;
import oracle.pgx.runtime.util.arrays.BooleanArray;
import oracle.pgx.runtime.util.arrays.DataStructureFactory;
import oracle.pgx.runtime.util.arrays.DoubleArray;
import oracle.pgx.runtime.util.arrays.FloatArray;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.MultiByteArray;
import oracle.pgx.runtime.util.arrays.NullableBooleanArray;
import oracle.pgx.runtime.util.arrays.NullableDoubleArray;
import oracle.pgx.runtime.util.arrays.NullableFloatArray;
import oracle.pgx.runtime.util.arrays.NullableIntArray;
import oracle.pgx.runtime.util.arrays.NullableLongArray;
import oracle.pgx.runtime.util.arrays.NullableMultiByteArray;

/**
 * Has no fields; every method is static and touches only the arrays, nodes and suppliers passed to
 * it.
 */
public class OrderByInitializationHelpers {

    /**
     * Returns numInSolutions longs where slot i holds i; for 4 solutions that is [0, 1, 2, 3].
     * Unlike the key columns it takes no solutionOffset, so its entries start at zero. With a
     * count of zero no slot is written and the result is empty.
     */
    public static LongArray allocateIndexArrayToSort(DataStructureFactory arrayFactory, long numInSolutions) {
        // NO_INIT skips clearing the memory because the loop below writes every slot from 0 to
        // numInSolutions-1. If that loop ever covered less, the slots it skips would keep whatever
        // the allocation left there.
        final LongArray indexArray = arrayFactory.allocateLongArray(numInSolutions, Initialize.NO_INIT);
        // Initialize OrderBy index array
        Parallel.foreach(new ThreadPool.ForEachLong(numInSolutions) {

            @Override
            public void doSegment(long from, long to) {
                // Writes only the slots of its own segment [from, to), storing each position as
                // its own value.
                for (long i = from; i < to; i += 1) {
                    indexArray.set(i, i);
                }
            }
        });
        return indexArray;
    }

    /**
     * Allocate a boolean type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     *
     * @return allocated boolean array
     */
    public static ArrayInterface allocateBooleanSortData(DataStructureFactory dataStructureFactory, long numInSolutions,
            boolean nullable) {
        // The same nullable flag must be passed again to computeBooleanSortData. Its nullable
        // branch casts the array to NullableBooleanArray and its other branch casts to
        // BooleanArray, so a mismatch breaks at that cast.
        return nullable ?
                dataStructureFactory.allocateNullableBooleanArray(numInSolutions) :
                dataStructureFactory.allocateBooleanArray(numInSolutions);
    }

    /**
     * Allocate an int type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     *
     * @return allocated int array
     */
    public static ArrayInterface allocateIntSortData(DataStructureFactory dataStructureFactory, long numInSolutions,
            boolean nullable) {
        // The int column is shared by several key types: computeIntSortData,
        // computeVertexSortData, computeLocalDateSortData and computeTimeSortData cast it to
        // IntArray or NullableIntArray according to the flag. computeTableIdSortData always casts
        // to IntArray, so table-id keys need nullable false here.
        return nullable ?
                dataStructureFactory.allocateNullableIntArray(numInSolutions) :
                dataStructureFactory.allocateIntArray(numInSolutions);
    }

    /**
     * Allocate a long type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     *
     * @return allocated long array
     */
    public static ArrayInterface allocateLongSortData(DataStructureFactory dataStructureFactory, long numInSolutions,
            boolean nullable) {
        // The long column serves computeLongSortData, computeEdgeSortData and
        // computeTimestampSortData. Each casts it to LongArray or NullableLongArray according to
        // the nullable flag it receives, which must match the one used here.
        return nullable ?
                dataStructureFactory.allocateNullableLongArray(numInSolutions) :
                dataStructureFactory.allocateLongArray(numInSolutions);
    }

    /**
     * Allocate a float type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     *
     * @return allocated float array
     */
    public static ArrayInterface allocateFloatSortData(DataStructureFactory dataStructureFactory, long numInSolutions,
            boolean nullable) {
        // Pairs with computeFloatSortData, which casts to NullableFloatArray or FloatArray by the
        // same nullable flag.
        return nullable ?
                dataStructureFactory.allocateNullableFloatArray(numInSolutions) :
                dataStructureFactory.allocateFloatArray(numInSolutions);
    }

    /**
     * Allocate a double type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     *
     * @return allocated double array
     */
    public static ArrayInterface allocateDoubleSortData(DataStructureFactory dataStructureFactory, long numInSolutions,
            boolean nullable) {
        // Pairs with computeDoubleSortData, which casts to NullableDoubleArray or DoubleArray by
        // the same nullable flag.
        return nullable ?
                dataStructureFactory.allocateNullableDoubleArray(numInSolutions) :
                dataStructureFactory.allocateDoubleArray(numInSolutions);
    }

    /**
     * Allocate a multi-byte type sortable data structure
     *
     * @param dataStructureFactory
     *                             Data structure factory used to allocate an array
     * @param numInSolutions
     *                             Number of solutions
     * @param nullable
     *                             pass true to create a NULL-able vector
     * @param entrySize
     *                             the size of an entry of the MultiByteArray
     *
     * @return allocated multi-byte array
     */
    public static ArrayInterface allocateMultiByteSortData(DataStructureFactory dataStructureFactory,
            long numInSolutions, boolean nullable, int entrySize) {
        // Used for the with-time-zone types. For time with zone the compute methods write an int
        // at slot 0 and an int at TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET. For timestamp
        // with zone they write a long at slot 0 and an int at
        // TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET. entrySize must cover both parts for
        // the type being sorted.
        return nullable ?
                dataStructureFactory.allocateNullableMultiByteArray(numInSolutions, entrySize) :
                dataStructureFactory.allocateMultiByteArray(numInSolutions, entrySize);
    }

    /**
     * Holds one List reference per solution and has no nullable form. computeListSortData fills it
     * with whatever the path evaluation returns for each solution.
     */
    public static ArrayInterface allocateListSortData(DataStructureFactory dataStructureFactory, long numInSolutions) {
        return dataStructureFactory.allocateGenericArray(numInSolutions, List.class);
    }

    /**
     * Fills List keys from a path-access expression. The two asserts check the node kind and value
     * type only when assertions are enabled. Otherwise the PathEvaluationNode cast inside the
     * lambda is the first check, and it throws ClassCastException on the first solution evaluated.
     */
    public static void computeListSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        assert (filterNode.getNodeType() == FilterNodeType.PATH_ACCESS);
        assert (filterNode.getType() == ValueType.LIST);

        // Unchecked cast: at runtime only the raw GenericArray class is checked, not its element
        // type.
        final GenericArray<List<Object>> sortDataList = (GenericArray<List<Object>>) array;

        // The lambda captures filterNode and the array, and runs once per solution on a worker,
        // with the context computeSortData has positioned on that solution.
        computeSortData(
                (pos, evaluationContext) -> sortDataList.set(pos, ((PathEvaluationNode) filterNode).evaluatePath(
                        evaluationContext)),
                freshEvalContextSupplier, solutionOffset, numInSolutions
        );
    }

    /**
     * Public entry for int keys. The six-argument form only routes on nullable to one of the two
     * private five-argument variants; one of them shares this method's name and is told apart by
     * arity.
     */
    public static void computeIntSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> evaluationContextOverSolutionBlockSupplier,
            final long solutionOffset, final long numInSolutions, final boolean nullable) {
        // true selects NullableIntArray with evaluateNullableInt, and false selects IntArray with
        // evaluateInt. The flag must equal the one given to allocateIntSortData.
        if (nullable) {
            computeNullableIntSortData(
                    array, filterNode, evaluationContextOverSolutionBlockSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeIntSortData(
                    array, filterNode, evaluationContextOverSolutionBlockSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the plain int result of evaluateInt for each solution. filterNode must be a LeafNode,
     * or the cast in the lambda throws ClassCastException on the first solution evaluated.
     */
    private static void computeIntSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final IntArray sortDataInt = (IntArray) array;
        computeSortData(
                (pos, evaluationContext) -> sortDataInt.set(pos, ((LeafNode) filterNode).evaluateInt(evaluationContext)),
                freshEvalContextSupplier, solutionOffset, numInSolutions
        );
    }

    /**
     * Passes the result of evaluateNullableInt straight to the NullableIntArray, so the nullable
     * array, not this method, decides how a missing value is kept.
     */
    private static void computeNullableIntSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableIntArray sortDataInt = (NullableIntArray) array;
        computeSortData(
                (pos, evaluationContext) -> sortDataInt.set(
                        pos,
                        ((LeafNode) filterNode).evaluateNullableInt(evaluationContext)
                ), freshEvalContextSupplier, solutionOffset, numInSolutions
        );
    }

    /**
     * Public entry for long keys; it routes on nullable to the NullableLongArray variant or the
     * LongArray variant, matching allocateLongSortData.
     */
    public static void computeLongSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            final long solutionOffset, final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableLongSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeLongSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores evaluateLong per solution. Like every leaf-based variant, it needs filterNode to be a
     * LeafNode for the lambda's cast to succeed.
     */
    private static void computeLongSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final LongArray sortDataLong = (LongArray) array;
        computeSortData((pos, evaluationContext) -> sortDataLong.set(
                pos,
                ((LeafNode) filterNode).evaluateLong(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableLong per solution into the NullableLongArray that
     * allocateLongSortData creates when nullable is true.
     */
    private static void computeNullableLongSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableLongArray sortDataNullableLong = (NullableLongArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableLong.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableLong(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for float keys; it routes on nullable between NullableFloatArray and
     * FloatArray, as allocateFloatSortData did.
     */
    public static void computeFloatSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableFloatSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeFloatSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores evaluateFloat per solution into a FloatArray.
     */
    private static void computeFloatSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final FloatArray sortDataFloat = (FloatArray) array;
        computeSortData((pos, evaluationContext) -> sortDataFloat.set(
                pos,
                ((LeafNode) filterNode).evaluateFloat(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableFloat per solution into a NullableFloatArray.
     */
    private static void computeNullableFloatSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableFloatArray sortDataNullableFloat = (NullableFloatArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableFloat.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableFloat(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for double keys; it routes on nullable between NullableDoubleArray and
     * DoubleArray, as allocateDoubleSortData did.
     */
    public static void computeDoubleSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            final long solutionOffset, final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableDoubleSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeDoubleSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores evaluateDouble per solution into a DoubleArray.
     */
    private static void computeDoubleSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final DoubleArray sortDataDouble = (DoubleArray) array;
        computeSortData((pos, evaluationContext) -> sortDataDouble.set(
                pos,
                ((LeafNode) filterNode).evaluateDouble(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableDouble per solution into a NullableDoubleArray.
     */
    private static void computeNullableDoubleSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableDoubleArray sortDataNullableDouble = (NullableDoubleArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableDouble.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableDouble(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for boolean keys; it routes on nullable between NullableBooleanArray and
     * BooleanArray, as allocateBooleanSortData did.
     */
    public static void computeBooleanSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            final long solutionOffset, final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableBooleanSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeBooleanSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Unlike the other typed variants there is no LeafNode cast. evaluateBoolean is called on the
     * FilterNode itself, so a boolean key can come from any filter node, not only a leaf.
     */
    private static void computeBooleanSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final BooleanArray sortDataBoolean = (BooleanArray) array;
        computeSortData(
                (pos, evaluationContext) -> sortDataBoolean.set(pos, filterNode.evaluateBoolean(evaluationContext)),
                freshEvalContextSupplier, solutionOffset, numInSolutions
        );
    }

    /**
     * Also calls the FilterNode directly, through evaluateNullableBoolean, and stores the result
     * in the NullableBooleanArray.
     */
    private static void computeNullableBooleanSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableBooleanArray sortDataNullableBoolean = (NullableBooleanArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableBoolean.set(
                pos,
                filterNode.evaluateNullableBoolean(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Table ids go into an IntArray. There is no nullable form or flag, so the array must come
     * from allocateIntSortData with nullable false, or the cast fails.
     */
    public static void computeTableIdSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final IntArray sortDataNode = (IntArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNode.set(
                pos,
                ((LeafNode) filterNode).evaluateTableId(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for vertex keys. Vertices are stored as ints from evaluateNode or
     * evaluateNullableNode, so the array comes from allocateIntSortData with the same nullable
     * flag.
     */
    public static void computeVertexSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            final long solutionOffset, final long numInSolutions,
            final boolean nullable) {
        if (nullable) {
            computeNullableVertexSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeVertexSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the int returned by evaluateNode for each solution into an IntArray.
     */
    private static void computeVertexSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final IntArray sortDataNode = (IntArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNode.set(
                pos,
                ((LeafNode) filterNode).evaluateNode(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableNode per solution into a NullableIntArray.
     */
    private static void computeNullableVertexSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableIntArray sortDataNullableVertex = (NullableIntArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableVertex.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableNode(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for edge keys. Edges are stored as longs, so the array comes from
     * allocateLongSortData with the same nullable flag.
     */
    public static void computeEdgeSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            final long solutionOffset, final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableEdgeSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeEdgeSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the long returned by evaluateEdge for each solution into a LongArray.
     */
    private static void computeEdgeSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final LongArray sortDataEdge = (LongArray) array;

        computeSortData((pos, evaluationContext) -> sortDataEdge.set(
                pos,
                ((LeafNode) filterNode).evaluateEdge(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableEdge per solution into a NullableLongArray.
     */
    private static void computeNullableEdgeSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableLongArray sortDataNullableEdge = (NullableLongArray) array;

        computeSortData((pos, evaluationContext) -> sortDataNullableEdge.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableEdge(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for local-date keys. Dates are stored as ints, so the array comes from
     * allocateIntSortData with the same nullable flag.
     */
    public static void computeLocalDateSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableLocalDateSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeLocalDateSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the int returned by evaluateLocalDate for each solution into an IntArray.
     */
    private static void computeLocalDateSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final IntArray sortDataLocalDate = (IntArray) array;

        computeSortData((pos, evaluationContext) -> sortDataLocalDate.set(
                pos,
                ((LeafNode) filterNode).evaluateLocalDate(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableLocalDate per solution into a NullableIntArray.
     */
    private static void computeNullableLocalDateSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableIntArray sortDataNullableLocalDate = (NullableIntArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableLocalDate.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableLocalDate(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for time keys without a zone. They are stored as ints, so the array comes from
     * allocateIntSortData with the same nullable flag.
     */
    public static void computeTimeSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableTimeSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeTimeSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the int returned by evaluateTime for each solution into an IntArray.
     */
    private static void computeTimeSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final IntArray sortDataTime = (IntArray) array;

        computeSortData((pos, evaluationContext) -> sortDataTime.set(
                pos,
                ((LeafNode) filterNode).evaluateTime(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableTime per solution into a NullableIntArray.
     */
    private static void computeNullableTimeSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableIntArray sortDataNullableTime = (NullableIntArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableTime.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableTime(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for timestamp keys without a zone. They are stored as longs, so the array comes
     * from allocateLongSortData with the same nullable flag.
     */
    public static void computeTimestampSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableTimestampSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeTimestampSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores the long returned by evaluateTimestamp for each solution into a LongArray.
     */
    private static void computeTimestampSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final LongArray sortDataTimestamp = (LongArray) array;

        computeSortData((pos, evaluationContext) -> sortDataTimestamp.set(
                pos,
                ((LeafNode) filterNode).evaluateTimestamp(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Stores evaluateNullableTimestamp per solution into a NullableLongArray.
     */
    private static void computeNullableTimestampSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final NullableLongArray sortDataNullableTimestamp = (NullableLongArray) array;
        computeSortData((pos, evaluationContext) -> sortDataNullableTimestamp.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableTimestamp(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for time-with-zone keys. They need a multi-byte array from
     * allocateMultiByteSortData with the same nullable flag and an entrySize that fits two ints.
     */
    public static void computeTimeWithTimezoneSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableTimeWithTimezoneSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeTimeWithTimezoneSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    private static void computeTimeWithTimezoneSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final MultiByteArray sortDataTimeWithTimezone = (MultiByteArray) array;
        // Each entry packs two ints: the milli-of-day of the local time at slot 0 and the zone
        // offset in seconds at TIMEZONE_PART_OFFSET. For 10:30+02:00 that is 37,800,000 and 7,200.
        // The milli-of-day is the time as written, not shifted by the offset.
        computeSortData((pos, evaluationContext) -> {
            // elem is dereferenced below without a null check, so this variant relies on the
            // expression never yielding null for any solution.
            OffsetTime elem = (((LeafNode) filterNode).evaluateTimeWithTimezone(evaluationContext));
            sortDataTimeWithTimezone.setInt(pos, 0, elem.get(ChronoField.MILLI_OF_DAY));
            sortDataTimeWithTimezone
                    .setInt(pos, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, elem.getOffset().getTotalSeconds());
        }, freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    private static void computeNullableTimeWithTimezoneSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, long solutionOffset,
            long numInSolutions) {
        final NullableMultiByteArray sortDataNullableTimeWithTimezone = (NullableMultiByteArray) array;
        computeSortData((pos, evaluationContext) -> {
            OffsetTime elem = (((LeafNode) filterNode).evaluateNullableTimeWithTimezone(evaluationContext));
            // A null value writes null into both parts of the entry, so the time slot and the
            // offset slot agree for that solution.
            if (elem == null) {
                sortDataNullableTimeWithTimezone.setInt(pos, 0, null);
                sortDataNullableTimeWithTimezone.setInt(pos, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, null);
            } else {
                // Non-null values are packed exactly as in the non-nullable variant: milli-of-day
                // at slot 0 and offset seconds at TIMEZONE_PART_OFFSET.
                sortDataNullableTimeWithTimezone.setInt(pos, 0, elem.get(ChronoField.MILLI_OF_DAY));
                sortDataNullableTimeWithTimezone
                        .setInt(pos, TimeWithTimezoneProperty.TIMEZONE_PART_OFFSET, elem.getOffset().getTotalSeconds());
            }
        }, freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Public entry for timestamp-with-zone keys. They need a multi-byte array from
     * allocateMultiByteSortData with the same nullable flag and an entrySize that fits a long plus
     * an int.
     */
    public static void computeTimestampWithTimezoneSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableTimestampWithTimezoneSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeTimestampWithTimezoneSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    private static void computeTimestampWithTimezoneSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier,
            long solutionOffset, long numInSolutions) {
        final MultiByteArray sortDataTimestampWithTimezone = (MultiByteArray) array;
        // Slot 0 gets a long computed by TemporalTypeUtils.getMillisFromTimestamp from the local
        // date-time, because toLocalDateTime drops the offset. Two values naming the same instant
        // under different offsets therefore store different slot-0 longs.
        computeSortData((pos, evaluationContext) -> {
            OffsetDateTime elem = ((LeafNode) filterNode).evaluateTimestampWithTimezone(evaluationContext);
            sortDataTimestampWithTimezone.setLong(pos, 0,
                    TemporalTypeUtils.getMillisFromTimestamp(elem.toLocalDateTime())
            );
            // The offset is kept separately in seconds at TIMEZONE_PART_OFFSET, for example 19,800
            // for +05:30 or -10,800 for -03:00.
            sortDataTimestampWithTimezone
                    .setInt(pos, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET,
                            elem.getOffset().getTotalSeconds()
                    );
        }, freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    private static void computeNullableTimestampWithTimezoneSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, long solutionOffset,
            long numInSolutions) {
        final NullableMultiByteArray sortDataNullableTimestampWithTimezone = (NullableMultiByteArray) array;
        computeSortData((pos, evaluationContext) -> {
            OffsetDateTime elem = ((LeafNode) filterNode).evaluateNullableTimestampWithTimezone(evaluationContext);
            // A null value writes null to both the long part and the int offset part, keeping the
            // two slots of the entry consistent.
            if (elem == null) {
                sortDataNullableTimestampWithTimezone.setLong(pos, 0, null);
                sortDataNullableTimestampWithTimezone
                        .setInt(pos, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET, null);
            } else {
                // Non-null values are packed as in the non-nullable variant: local date-time
                // millis at slot 0 and offset seconds at the zone offset.
                sortDataNullableTimestampWithTimezone.setLong(pos, 0,
                        TemporalTypeUtils.getMillisFromTimestamp(elem.toLocalDateTime())
                );
                sortDataNullableTimestampWithTimezone
                        .setInt(pos, TimestampWithTimezoneProperty.TIMEZONE_PART_OFFSET,
                                elem.getOffset().getTotalSeconds()
                        );
            }
        }, freshEvalContextSupplier, solutionOffset, numInSolutions);
    }


    /**
     * Public entry for string keys. Both branches cast to GenericArray<String>, so the nullable
     * flag here changes only which evaluate method runs, not the array class.
     */
    public static void computeStringSortData(final ArrayInterface array, final FilterNode filterNode,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions, final boolean nullable) {
        if (nullable) {
            computeNullableStringSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        } else {
            computeStringSortData(
                    array, filterNode, freshEvalContextSupplier, solutionOffset, numInSolutions
            );
        }
    }

    /**
     * Stores evaluateString per solution; the element type of the GenericArray cast is unchecked
     * at runtime.
     */
    public static void computeStringSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, long solutionOffset,
            long numInSolutions) {
        final GenericArray<String> sortDataString = (GenericArray<String>) array;
        computeSortData((pos, evaluationContext) -> sortDataString.set(
                pos,
                ((LeafNode) filterNode).evaluateString(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * Uses the same GenericArray<String> as the non-nullable form and differs only in calling
     * evaluateNullableString.
     */
    public static void computeNullableStringSortData(ArrayInterface array, FilterNode filterNode,
            Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, long solutionOffset,
            long numInSolutions) {
        final GenericArray<String> sortDataString = (GenericArray<String>) array;

        computeSortData((pos, evaluationContext) -> sortDataString.set(
                pos,
                ((LeafNode) filterNode).evaluateNullableString(evaluationContext)
        ), freshEvalContextSupplier, solutionOffset, numInSolutions);
    }

    /**
     * This shared loop sits behind every compute method. It visits block indices 0 to
     * numInSolutions-1 in parallel and hands each index, shifted by solutionOffset, to evaluator
     * along with a context positioned on that solution. For example, solutionOffset 1000 and
     * numInSolutions 500 read block solutions 0 to 499 and write slots 1000 to 1499, so the array
     * must hold at least solutionOffset + numInSolutions entries.
     */
    private static void computeSortData(final BiConsumer<Long, EvaluationContextOverSolutionBlock> evaluator,
            final Supplier<EvaluationContextOverSolutionBlock> freshEvalContextSupplier, final long solutionOffset,
            final long numInSolutions) {
        // The object threadInit returns is what doSegment receives as evaluationContext. The
        // supplier must therefore hand out a new context on each call, because setSolution changes
        // the context's position.
        Parallel.foreach(new ThreadPool.ForEachLongWithState<EvaluationContextOverSolutionBlock>(numInSolutions) {

            @Override
            public EvaluationContextOverSolutionBlock threadInit() {
                return freshEvalContextSupplier.get();
            }

            @Override
            public void doSegment(long from, long to, EvaluationContextOverSolutionBlock evaluationContext)
                    throws InterruptedException {
                // Each call to evaluator boxes solutionOffset + j into a Long, because the
                // evaluator is a BiConsumer over Long.
                for (long j = from; j < to; j += 1) {
                    // Must come before accept, because the evaluate call inside the evaluator
                    // reads whichever solution the context currently points at. The context takes
                    // the block-local j, and only the write position is shifted by solutionOffset.
                    evaluationContext.setSolution(j);
                    evaluator.accept(solutionOffset + j, evaluationContext);
                }
            }
        });
    }
}
