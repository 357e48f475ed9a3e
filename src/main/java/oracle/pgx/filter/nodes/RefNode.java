/*
 * A leaf of the filter tree that reads one thing from the evaluation context: either the id of a
 * graph entity (vertex, edge or row, chosen by a RefType such as SRC or DST) or a typed column
 * value at a numeric index. Three static compatibility tables are built once when the class loads.
 * performTypeCheck uses them, together with the directedness of the graph, to reject ref types
 * that the filter type, the stream format or an undirected graph cannot serve. The evaluate
 * methods then switch or assert on the ref type. For value columns they cast the context to
 * PgqlEvaluationContext and widen int, long or float where the requested type is wider. A null ref
 * type marks an unknown reference that is treated as always null.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.time.ZoneOffset;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.api.filter.FilterType;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.common.util.TemporalTypeUtils;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.PgqlEvaluationContext;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;

/**
 * The most basic node in the filter tree: It represents a "reference" to a given entity or value.
 */
public final class RefNode extends AbstractLeafNode {

  /**
   * performTypeCheck rejects SRC and DST on undirected graphs unless the node carries a true
   * SAVE_SRC_OR_DST tag.
   */
  private static final EnumSet<RefType> UNDIRECTED_DISALLOWED_REF_TYPES = EnumSet.of(RefType.SRC, RefType.DST);

  /**
   * EDGE filters allow SRC, ANY, DST, BOTH and EDGE, and VERTEX filters allow only NODE. GENERIC
   * accepts every ref type through the wildcard, so only the first two filter types are
   * restricted.
   */
  private static final CompatibilityMatrix<FilterType, RefType> VALID_REF_NODE_COMBINATIONS =
      getValidFilterTypeRefNodeCombinations();

  /**
   * A symmetric table of ref types that may describe the same entity; areRefTypesCompatible is the
   * only reader.
   */
  private static final SymmetricCompatibilityMatrix<RefType> COMPATIBLE_REF_TYPES = getCompatibleRefTypes();

  /**
   * This table is consulted only for STREAM targets. PG permits six vertex and edge refs, while
   * ADJ_LIST permits only NODE, EDGE and SRC. For example, an ADJ_LIST stream filter using DST
   * fails the check.
   */
  private static final CompatibilityMatrix3D<Format, FilterTarget, RefType> VALID_FORMAT_FILTER_TARGET_REF_NODE_COMBINATIONS =
      getValidFormatFilterTargetRefNodeCombinations();

  /**
   * A null value means an unknown reference: isNull is then true, toString prints UNKNOWN_REF, and
   * getType and getEntityType return null.
   */
  private final RefType refType;
  /**
   * The position passed to every context lookup, so that several references of the same type can
   * be told apart; it defaults to 0.
   */
  private final int index;

  private static CompatibilityMatrix<FilterType, RefType> getValidFilterTypeRefNodeCombinations() {
    CompatibilityMatrix<FilterType, RefType> matrix =
        CompatibilityMatrix.createFor(FilterType.class, RefType.class);
    matrix.addEntry(FilterType.EDGE, RefType.SRC);
    matrix.addEntry(FilterType.EDGE, RefType.ANY);
    matrix.addEntry(FilterType.EDGE, RefType.DST);
    matrix.addEntry(FilterType.EDGE, RefType.BOTH);
    matrix.addEntry(FilterType.EDGE, RefType.EDGE);
    matrix.addEntry(FilterType.VERTEX, RefType.NODE);
    matrix.addWildcardForFirst(FilterType.GENERIC);
    return matrix;
  }

  private static SymmetricCompatibilityMatrix<RefType> getCompatibleRefTypes() {
    SymmetricCompatibilityMatrix<RefType> matrix = SymmetricCompatibilityMatrix.createFor(RefType.class);
    // The diagonal makes each ref type compatible with itself, so EDGE, ROW and the value types
    // match only themselves.
    matrix.addDiagonal();
    // The ten entries that follow cover every pair among NODE, SRC, DST, ANY and BOTH, so any two
    // of these vertex references are compatible with each other.
    matrix.addEntry(RefType.NODE, RefType.ANY);
    matrix.addEntry(RefType.NODE, RefType.BOTH);
    matrix.addEntry(RefType.NODE, RefType.SRC);
    matrix.addEntry(RefType.NODE, RefType.DST);
    matrix.addEntry(RefType.DST, RefType.SRC);
    matrix.addEntry(RefType.DST, RefType.ANY);
    matrix.addEntry(RefType.DST, RefType.BOTH);
    matrix.addEntry(RefType.SRC, RefType.ANY);
    matrix.addEntry(RefType.SRC, RefType.BOTH);
    matrix.addEntry(RefType.ANY, RefType.BOTH);
    return matrix;
  }

  private static CompatibilityMatrix3D<Format, FilterTarget, RefType>
      getValidFormatFilterTargetRefNodeCombinations() {
    CompatibilityMatrix3D<Format, FilterTarget, RefType> matrix = CompatibilityMatrix3D
        .createFor(Format.class, FilterTarget.class, RefType.class);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.NODE);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.EDGE);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.SRC);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.DST);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.BOTH);
    matrix.addEntry(Format.PG, FilterTarget.STREAM, RefType.ANY);
    matrix.addEntry(Format.ADJ_LIST, FilterTarget.STREAM, RefType.NODE);
    matrix.addEntry(Format.ADJ_LIST, FilterTarget.STREAM, RefType.EDGE);
    matrix.addEntry(Format.ADJ_LIST, FilterTarget.STREAM, RefType.SRC);
    return matrix;
  }

  /**
   * A null ref type passes this check and the format check below, so unknown references are never
   * rejected by them.
   */
  private static boolean isCompatibleWith(FilterType filterType, RefType refType) {
    if (refType == null) {
      return true;
    }
    return VALID_REF_NODE_COMBINATIONS.isCompatible(filterType, refType);
  }

  private static boolean isCompatibleWith(Format format, FilterTarget filterTarget, RefType refType) {
    if (refType == null) {
      return true;
    }
    // Only stream targets are restricted by format; every other target accepts each ref type.
    if (filterTarget == FilterTarget.STREAM) {
      return VALID_FORMAT_FILTER_TARGET_REF_NODE_COMBINATIONS.isCompatible(format, filterTarget, refType);
    } else {
      // All ref types are fine for non-stream targets
      return true;
    }
  }

  /**
   * Determines whether a reference expressed via {@code newRefType} can be reconciled with another
   * reference to the same entity previously expressed via {@code oldRefType}.
   *
   * @param oldRefType old reference to the entity
   * @param newRefType potentially new reference to the entity
   * @return {@code true} if the two ref types are compatible, otherwise {@code false}
   */
  public static boolean areRefTypesCompatible(RefType oldRefType, RefType newRefType) {
    // Because the table is symmetric, swapping the old and new arguments gives the same answer.
    return COMPATIBLE_REF_TYPES.isCompatible(oldRefType, newRefType);
  }

  /**
   * Used by clone: it keeps the ref type, the index and both null flags, and puts each tag of the
   * source onto the copy.
   */
  private RefNode(RefNode refNode) {
    this(refNode.refType, refNode.index, refNode.isAlwaysNull(), refNode.isNeverNull());
    refNode.getTags().forEach(this::putTag);
  }

  /**
   * Creates a new {@link RefNode}, which is a copy of the provided one, but with a different
   * {@link RefType}.
   * 
   * @param refNode
   *          the reference node to copy
   * @param newRefType
   *          the new {@link RefType}
   */
  public RefNode(RefNode refNode, RefType newRefType) {
    // Setting the new type to null forces alwaysNull to true and neverNull to false; otherwise
    // both flags are kept. For example, a neverNull NODE reference copied with a null newRefType
    // becomes alwaysNull = true and neverNull = false.
    this(newRefType, refNode.index, refNode.isAlwaysNull() || newRefType == null,
        refNode.isNeverNull() && newRefType != null);
    refNode.copyTagsInto(this);
  }

  public RefNode(RefType refType) {
    // The null flags follow from the ref type: null gives alwaysNull, and anything else gives
    // neverNull.
    this(refType, 0, refType == null, refType != null);
  }

  /**
   * Here the caller sets the null flags directly, independent of the ref type.
   */
  public RefNode(RefType refType, boolean alwaysNull, boolean neverNull) {
    this(refType, 0, alwaysNull, neverNull);
  }

  public RefNode(RefType refType, int index) {
    this(refType, index, refType == null, refType != null);
  }

  /**
   * All other public constructors end up here.
   */
  public RefNode(RefType refType, int index, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.refType = refType;
    this.index = index;
  }

  public int getIndex() {
    return index;
  }

  @Override
  public RefNode clone() {
    return new RefNode(this);
  }

  @Override
  public Set<RefType> getRefType() {
    // For an unknown reference this returns a set that holds a single null element, not an empty
    // set.
    return Collections.singleton(refType);
  }

  @Override
  public RefType getSingletonRefType() {
    return refType;
  }

  @Override
  public String toString() {
    if (refType == null) {
      return "UNKNOWN_REF";
    }
    return refType.toString();
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.REF;
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    return visitor.visit(this);
  }

  public final boolean isNull() {
    return refType == null;
  }

  /**
   * The checks run in a fixed order. A missing filter type throws IllegalArgumentException. Then
   * the format and target check runs, then the filter type check (both failures use the same
   * message key), and last the undirected-graph rule.
   */
  public void performTypeCheck(PrepareContext context) {
    if (context.getFilterType() == null) {
      throw new IllegalArgumentException();
    }
    if (!isCompatibleWith(context.getFormat(), context.getFilterTarget(), refType)) {
      throw new FilterPreparationException(ErrorMessages.getMessage(
          "WRONG_ACCESS_FOR_FILTER_TYPE", refType, context.getFilterType().toString().toLowerCase()));
    }
    if (!isCompatibleWith(context.getFilterType(), refType)) {
      throw new FilterPreparationException(ErrorMessages.getMessage(
          "WRONG_ACCESS_FOR_FILTER_TYPE", refType, context.getFilterType().toString().toLowerCase()));
    }
    // On an undirected graph a SRC or DST reference is refused unless the SAVE_SRC_OR_DST tag is
    // true; other ref types pass whatever the tag is.
    if (!context.isGraphDirected() && !(Boolean) getTag(TagKey.SAVE_SRC_OR_DST)
        && UNDIRECTED_DISALLOWED_REF_TYPES.contains(refType)) {
      throw new FilterPreparationException(
          ErrorMessages.getMessage("FILTER_UNDIRECTED_UNALLOWED_OPERATION", refType));
    }
  }

  @Override
  public final Integer evaluateUnsureNode(EvaluationContext context) {
    // This delegates to the non-nullable evaluation, so the boxed result is never null on this
    // path.
    return evaluateNode(context);
  }

  @Override
  public final Long evaluateUnsureEdge(EvaluationContext context) {
    return evaluateEdge(context);
  }

  @Override
  public final Integer evaluateUnsureInt(EvaluationContext context) {
    // This reads the int column directly instead of delegating, and gives the same value as
    // evaluateInt.
    assert refType == RefType.INTEGER : refType;
    return ((PgqlEvaluationContext) context).getIntValue(index);
  }

  @Override
  public final Long evaluateUnsureLong(EvaluationContext context) {
    return evaluateLong(context);
  }

  @Override
  public final Float evaluateUnsureFloat(EvaluationContext context) {
    return evaluateFloat(context);
  }

  @Override
  public final Double evaluateUnsureDouble(EvaluationContext context) {
    return evaluateDouble(context);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    return evaluateBoolean(context);
  }

  @Override
  public final String evaluateUnsureString(EvaluationContext context) {
    return evaluateString(context);
  }

  @Override
  public final Set<String> evaluateUnsureStringSet(EvaluationContext context) {
    return evaluateStringSet(context);
  }

  @Override
  public Integer evaluateUnsureLocalDate(EvaluationContext context) {
    return evaluateLocalDate(context);
  }

  @Override
  public Integer evaluateUnsureTime(EvaluationContext context) {
    return evaluateTime(context);
  }

  @Override
  public Long evaluateUnsureTimestamp(EvaluationContext context) {
    return evaluateTimestamp(context);
  }

  @Override
  public OffsetTime evaluateUnsureTimeWithTimezone(EvaluationContext context) {
    return evaluateTimeWithTimezone(context);
  }

  @Override
  public OffsetDateTime evaluateUnsureTimestampWithTimezone(EvaluationContext context) {
    return evaluateTimestampWithTimezone(context);
  }

  @Override
  public Point2D evaluateUnsurePoint2D(EvaluationContext context) {
    return evaluatePoint2D(context);
  }

  @Override
  public final int evaluateNode(EvaluationContext context) {
    // Only vertex references resolve here; BOTH, ANY, EDGE and value types throw. The long id from
    // the context is narrowed to int.
    switch (refType) {
      case SRC:
      case DST:
      case NODE:
        return (int) context.getIdByRefType(refType, index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final long evaluateEdge(EvaluationContext context) {
    // The assert is checked only when assertions are enabled; otherwise any ref type is handed to
    // the context.
    assert refType == RefType.EDGE : refType;
    return context.getIdByRefType(refType, index);
  }

  @Override
  public final int evaluateInt(EvaluationContext context) {
    assert refType == RefType.INTEGER : refType;
    return ((PgqlEvaluationContext) context).getIntValue(index);
  }

  @Override
  public final long evaluateLong(EvaluationContext context) {
    // INTEGER columns are widened to long, so an int value of 7 is returned as 7L.
    switch (refType) {
      case INTEGER:
        return ((PgqlEvaluationContext) context).getIntValue(index);
      case LONG:
        return ((PgqlEvaluationContext) context).getLongValue(index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final float evaluateFloat(EvaluationContext context) {
    // Widening long to float can round: the long value 16777217 comes back as 16777216.0f.
    switch (refType) {
      case INTEGER:
        return ((PgqlEvaluationContext) context).getIntValue(index);
      case LONG:
        return ((PgqlEvaluationContext) context).getLongValue(index);
      case FLOAT:
        return ((PgqlEvaluationContext) context).getFloatValue(index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final double evaluateDouble(EvaluationContext context) {
    // Each of the four numeric column types is read with its own getter and widened to double.
    switch (refType) {
      case INTEGER:
        return ((PgqlEvaluationContext) context).getIntValue(index);
      case LONG:
        return ((PgqlEvaluationContext) context).getLongValue(index);
      case FLOAT:
        return ((PgqlEvaluationContext) context).getFloatValue(index);
      case DOUBLE:
        return ((PgqlEvaluationContext) context).getDoubleValue(index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    assert refType == RefType.BOOLEAN : refType;
    return ((PgqlEvaluationContext) context).getBooleanValue(index);
  }

  @Override
  public final String evaluateString(EvaluationContext context) {
    assert refType == RefType.STRING : refType;
    return ((PgqlEvaluationContext) context).getStringValue(index);
  }

  @Override
  public final Set<String> evaluateStringSet(EvaluationContext context) {
    assert refType == RefType.RO_STRING_SET : refType;
    return ((PgqlEvaluationContext) context).getStringSetValue(index);
  }

  @Override
  public int evaluateLocalDate(EvaluationContext context) {
    assert refType == RefType.LOCAL_DATE : refType;
    return ((PgqlEvaluationContext) context).getDateValue(index);
  }

  @Override
  public int evaluateTime(EvaluationContext context) {
    assert refType == RefType.TIME : refType;
    return ((PgqlEvaluationContext) context).getTimeValue(index);
  }

  @Override
  public long evaluateTimestamp(EvaluationContext context) {
    assert refType == RefType.TIMESTAMP : refType;
    return ((PgqlEvaluationContext) context).getTimestampValue(index);
  }

  @Override
  public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
    assert refType == RefType.TIME_WITH_TIMEZONE : refType;
    // The time part is given in milliseconds and the offset in seconds; for example, an offsetPart
    // of 3600 becomes +01:00. ZoneOffset.ofTotalSeconds throws DateTimeException outside ±18
    // hours.
    int timePart = ((PgqlEvaluationContext) context).getTimeWithTimezoneTimePartValue(index);
    int offsetPart = ((PgqlEvaluationContext) context).getTimeWithTimezoneOffsetPartValue(index);
    return OffsetTime.of(TemporalTypeUtils.parseTimeFromMillis(timePart), ZoneOffset.ofTotalSeconds(offsetPart));
  }

  @Override
  public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
    assert refType == RefType.TIMESTAMP_WITH_TIMEZONE : refType;
    // The timestamp part is converted by TemporalTypeUtils.parseTimestamp and then combined with
    // the offset in seconds, as in the time case above.
    long timestampPart = ((PgqlEvaluationContext) context).getTimestampWithTimezoneTimestampPartValue(index);
    int offsetPart = ((PgqlEvaluationContext) context).getTimestampWithTimezoneOffsetPartValue(index);
    return OffsetDateTime
        .of(TemporalTypeUtils.parseTimestamp(timestampPart), ZoneOffset.ofTotalSeconds(offsetPart));
  }

  /**
   * Gets the table ID of the entity (src, dst, node, edge, row) that the {@link RefNode} refers to.
   *
   * @param context
   *          the evaluation context
   * @return the table ID the {@link RefNode} refers to
   * @throws UnsupportedOperationException
   *           if the reference type is not an entity reference
   */
  @Override
  public final int evaluateTableId(EvaluationContext context) {
    // BOTH and ANY are not listed here, so they throw even though they refer to vertices.
    switch (refType) {
      case SRC:
      case DST:
      case NODE:
      case EDGE:
      case ROW:
        return context.getTableIdByRefType(refType, index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  /**
   * Gets the ID of the entity (src, dst, node, edge, row) that the {@link RefNode} refers to.
   *
   * @param context
   *          the evaluation context
   * @return the ID the {@link RefNode} refers to
   * @throws UnsupportedOperationException
   *           if the reference type is not an entity reference
   */
  public final long evaluateId(EvaluationContext context) {
    // Unlike evaluateNode, this also accepts EDGE and ROW, and it returns the id as a full long
    // without narrowing.
    switch (refType) {
      case SRC:
      case DST:
      case NODE:
      case EDGE:
      case ROW:
        return context.getIdByRefType(refType, index);
      default:
        throw new UnsupportedOperationException();
    }
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    // A boolean reference matches when the boolean column at this index is true.
    assert refType == RefType.BOOLEAN : refType;
    return ((PgqlEvaluationContext) context).getBooleanValue(index);
  }

  @Override
  public ValueType getType() {
    // For known references toValueType decides the type, and it throws for NONE and ROW, which
    // have no value type.
    if (refType == null) {
      return null;
    }
    return refType.toValueType();
  }

  public EntityType getEntityType() {
    // toEntityType throws for NONE and for every value type; only vertex, edge and row references
    // map.
    if (refType == null) {
      return null;
    }
    return refType.toEntityType();
  }

  @Override
  public String dumpTree(String indent) {
    // For example, with an indent of two spaces this gives "  Ref[EDGE]", or "  Ref[UNKNOWN_REF]"
    // for a null ref type.
    return indent + "Ref[" + this + "]";
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }
}
