package oracle.pgx.filter.nodes;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.evaluation.TagKey;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.filter.nodes.exceptions.WrongNodeTypeException;
import oracle.pgx.filter.nodes.modifiers.FilterSpecializer;
import oracle.pgx.filter.nodes.modifiers.FilterTypeChecker;
import oracle.pgx.filter.nodes.modifiers.RefNodeLegalizer;

/**
 * Abstract implementation of {@link FilterNode} providing many common methods
 */
public abstract class AbstractFilterNode implements FilterNode, Cloneable {
  /**
   * These matrices are built once in the static initializer and shared by all nodes.
   */
  private static final SymmetricCompatibilityMatrix<ValueType> PROP_TYPE_COMPAT_MATRIX;
  private static final CompatibilityMatrix<ValueType, IdType>  PROP_ID_TYPE_COMPAT_MATRIX;

  private static final CompatibilityMatrix<ValueType, ValueType> IMPLICIT_CAST_COMPAT_MATRIX;

  private final Map<TagKey, Object> tags = new HashMap<>();
  private FilterNode                parent;

  protected final boolean provedAlwaysNull;
  protected final boolean provedNeverNull;

  static {
    PROP_TYPE_COMPAT_MATRIX = createPropTypeCompatMatrix();
    PROP_ID_TYPE_COMPAT_MATRIX = createPropIdTypeCompatMatrix();
    IMPLICIT_CAST_COMPAT_MATRIX = createImplicitCastCompatMatrix();
  }

  private static SymmetricCompatibilityMatrix<ValueType> createPropTypeCompatMatrix() {
    SymmetricCompatibilityMatrix<ValueType> m = SymmetricCompatibilityMatrix.createFor(ValueType.class);
    // diagonal is compatible
    m.addDiagonal();
    // SPARSE is compatible with everything
    m.addWildcard(ValueType.SPARSE);
    // INTEGER can be converted to other sorts of numbers
    m.addEntry(ValueType.INTEGER, ValueType.LONG);
    m.addEntry(ValueType.INTEGER, ValueType.FLOAT);
    m.addEntry(ValueType.INTEGER, ValueType.DOUBLE);
    // LONG can be converted to other sorts of numbers
    m.addEntry(ValueType.LONG, ValueType.FLOAT);
    m.addEntry(ValueType.LONG, ValueType.DOUBLE);
    // FLOAT can be converted to other sorts of numbers
    m.addEntry(ValueType.FLOAT, ValueType.DOUBLE);
    // VERTEX can be used interchangeably with STRING, INTEGER and LONG
    m.addEntry(ValueType.VERTEX, ValueType.STRING);
    m.addEntry(ValueType.VERTEX, ValueType.INTEGER);
    m.addEntry(ValueType.VERTEX, ValueType.LONG);
    // TIME / TIMESTAMP are compatible with their WITH_TIMEZONE variants
    m.addEntry(ValueType.TIME, ValueType.TIME_WITH_TIMEZONE);
    m.addEntry(ValueType.TIMESTAMP, ValueType.TIMESTAMP_WITH_TIMEZONE);

    return m;
  }

  private static CompatibilityMatrix<ValueType, IdType> createPropIdTypeCompatMatrix() {
    CompatibilityMatrix<ValueType, IdType> m =
            CompatibilityMatrix.createFor(ValueType.class, IdType.class);
    // INTEGER can be compared to both INTEGER and LONG id props
    m.addEntry(ValueType.INTEGER, IdType.INTEGER);
    m.addEntry(ValueType.INTEGER, IdType.LONG);
    // LONG can only be compared to a LONG id prop
    m.addEntry(ValueType.LONG, IdType.LONG);
    // STRING can only be compared to a STRING id prop
    m.addEntry(ValueType.STRING, IdType.STRING);
    // VERTEX is compatible with all id props
    m.addWildcardForFirst(ValueType.VERTEX);
    // EDGE can only be compared to a LONG id prop
    m.addEntry(ValueType.EDGE, IdType.LONG);
    return m;
  }

  // Widening conversions between numeric types
  private static CompatibilityMatrix<ValueType, ValueType> createImplicitCastCompatMatrix() {
    CompatibilityMatrix<ValueType, ValueType> m = CompatibilityMatrix.createFor(ValueType.class, ValueType.class);
    m.addEntry(ValueType.INTEGER, ValueType.LONG);
    m.addEntry(ValueType.INTEGER, ValueType.FLOAT);
    m.addEntry(ValueType.INTEGER, ValueType.DOUBLE);
    m.addEntry(ValueType.LONG, ValueType.FLOAT);
    m.addEntry(ValueType.LONG, ValueType.DOUBLE);
    m.addEntry(ValueType.FLOAT, ValueType.DOUBLE);
    return m;
  }

  @Override
  public boolean isBooleanConstant(final boolean constantValue) {
    if (this instanceof ConstantNode) {
      final ConstantNode constantNode = (ConstantNode) this;
      // The type test comes first, so a non-boolean constant is never evaluated as a boolean. The
      // null context assumes a constant does not need one to evaluate.
      return constantNode.getType() == ValueType.BOOLEAN &&
              constantNode.evaluateBoolean(null) == constantValue;
    } else if (this instanceof UnaryBooleanExpression) {
      final UnaryBooleanExpression expr = (UnaryBooleanExpression) this;
      final BooleanTerm term = expr.getTerm();
      // A negating operator flips the constant being sought. For example, NOT false counts as the
      // true constant, so isBooleanConstant(true) asks the term for false.
      return term.isBooleanConstant(
              expr.getLogicalOperator() == LogicalOperator.NONE ? constantValue : !constantValue);
    } else {
      return false;
    }
  }

  @Override
  public boolean isTrueConstant() {
    return isBooleanConstant(true);
  }

  @Override
  public boolean isFalseConstant() {
    return isBooleanConstant(false);
  }

  public static <S extends AbstractFilterNode, T extends AbstractFilterNode> T copyTags(
          S sourceFilter,
          T targetFilter
  ) {
    // Each tag goes through putTag, so its type is checked again. A tag already on the target with
    // the same key is overwritten.
    sourceFilter.getTags().forEach(targetFilter::putTag);
    return targetFilter;
  }

  /**
   * Check whether two property types are compatible
   *
   * @param first  first property type
   * @param second second property type
   * @return true if compatible, false otherwise
   */
  public static boolean isCompatibleWith(ValueType first, ValueType second) {
    // A null type counts as unknown and is accepted, so the check never fails on it.
    if (first == null || second == null) {
      return true;
    }
    return PROP_TYPE_COMPAT_MATRIX.isCompatible(first, second);
  }

  public static boolean isImplicitCastAllowed(ValueType from, ValueType to) {
    // A null type on either side counts as unknown and allows the cast.
    if (from == null || to == null) {
      return true;
    }
    return IMPLICIT_CAST_COMPAT_MATRIX.isCompatible(from, to);
  }

  /**
   * Check whether a property type is compatible with an id prop type
   *
   * @param valueType property type
   * @param idType    id prop type
   * @return true if compatible, false otherwise
   */
  static boolean isCompatibleWith(ValueType valueType, IdType idType) {
    return PROP_ID_TYPE_COMPAT_MATRIX.isCompatible(valueType, idType);
  }

  public static <T> boolean anyNull(T[] array) {
    // A null array counts as containing nulls. An empty array gives false here but true in
    // allNull, because allMatch on an empty stream is true.
    if (array == null) return true;
    return Arrays.stream(array).anyMatch(Objects::isNull);
  }

  public static <T> boolean allNull(T[] array) {
    if (array == null) return true;
    return Arrays.stream(array).allMatch(Objects::isNull);
  }

  public static <C, A extends C, B extends C> C[] getResourceArrayGivenEntityType(
          RefType refType,
          A[] vertexResourcesArray,
          B[] edgeResourcesArray
  ) {
    // NODE, SRC and DST all refer to vertices and share the vertex array. A null refType throws
    // NullPointerException at the switch.
    switch (refType) {
      case NODE:
      case SRC:
      case DST:
        // Unchecked cast; the caller's C must be a supertype of both element types.
        return (C[]) vertexResourcesArray;
      case EDGE:
        return (C[]) edgeResourcesArray;
    }

    // Reached for any ref type that has no case above.
    throw new UnsupportedOperationException(
            ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE", refType));
  }

  public AbstractFilterNode() {
    // With no null proof, evaluation always takes the unsure path.
    this.provedAlwaysNull = false;
    this.provedNeverNull = false;
  }

  public AbstractFilterNode(boolean alwaysNull, boolean neverNull) {
    // This check runs only when assertions are enabled. Without them, a node could carry both
    // flags, and evaluation would then treat it as never null.
    assert !alwaysNull || !neverNull : "Proved always null and never null at the same time!";
    this.provedAlwaysNull = alwaysNull;
    this.provedNeverNull = neverNull;
  }

  @Override
  public <T extends AbstractFilterNode> T copyTagsInto(T targetFilter) {
    return copyTags(this, targetFilter);
  }

  @Override
  public FilterNode prepare(PrepareContext context) {
    // First legalize the ref nodes
    FilterNode ret = applyModifier(new RefNodeLegalizer());
    // Then specialize the filter
    ret = ret.applyModifier(new FilterSpecializer(context));
    // Then we will check types in the specialized tree
    return ret.applyModifier(new FilterTypeChecker(context));
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor, RefNode ref) {
    // By default the ref is ignored and the plain modifier is applied.
    return acceptModifier(visitor);
  }

  @Override
  public FilterNode applyModifier(FilterNodeModifyingVisitor visitor) {
    Either<? extends FilterNode, BothAnyBranches> modifiedFilter = acceptModifier(visitor);
    // A BothAnyBranches result cannot be returned as a single tree at this level, so it is
    // reported as a preparation failure that includes the dumped tree.
    return modifiedFilter.map(l -> l, r -> {
      throw new FilterPreparationException("Failed to modify the filter " + dumpTree(""));
    });
  }

  @Override
  public FilterNode applyModifier(FilterNodeModifyingVisitor visitor, RefNode ref) {
    Either<? extends FilterNode, BothAnyBranches> modifiedFilter = acceptModifier(visitor, ref);
    return modifiedFilter.map(l -> l, r -> {
      throw new FilterPreparationException("Failed to modify the filter " + dumpTree(""));
    });
  }

  /**
   * Applies the creator to both branch children and keeps the trigger ref type. The unchecked
   * casts require both children to be of type U.
   */
  private static <T extends FilterNode, U extends FilterNode> Function<BothAnyBranches, BothAnyBranches> createBothAnyBranches(
          Function<U, T> newChildCreator) {
    return b -> {
      @SuppressWarnings("unchecked") U right1 = (U) b.getChild1();
      @SuppressWarnings("unchecked") U right2 = (U) b.getChild2();
      T newChild1 = newChildCreator.apply(right1);
      T newChild2 = newChildCreator.apply(right2);
      return new BothAnyBranches(b.getTriggerLeafRefType(), newChild1, newChild2);
    };
  }

  public static <T extends FilterNode, U extends FilterNode> Either<? extends FilterNode, BothAnyBranches> tryModify(
          FilterNodeModifyingVisitor visitor,
          T node,
          Function<U, T> newChildCreator
  ) {
    return node.acceptModifier(visitor).mapRight(createBothAnyBranches(newChildCreator));
  }

  public static <T extends FilterNode, U extends FilterNode> Either<? extends FilterNode, BothAnyBranches> tryModifyWithRefNode(
          FilterNodeModifyingVisitor visitor,
          T node,
          RefNode ref,
          Function<U, T> newChildCreator
  ) {
    return node.acceptModifier(visitor, ref).mapRight(createBothAnyBranches(newChildCreator));
  }

  @Override
  public final boolean isAlwaysNull() {
    return provedAlwaysNull;
  }

  @Override
  public final boolean isNeverNull() {
    return provedNeverNull;
  }

  /**
   * Evaluates a nullable expression result of type <code>T</code>,
   * taking into account whether the expression is proven to be null or not.
   * If it is determined to be always null, null will be returned.
   * If it is determined to be never null, <code>evaluateNonNull</code> will be called.
   * If it is unsure if the value will be null or not, <code>evaluateUnsure</code> will be called.
   *
   * @param context            the evaluation context
   * @param evaluateNonNull    the function delegate for evaluating non-null values
   * @param evaluateUnsure     the function delegate for evaluating unsure values
   * @param <T>                value type
   * @return the evaluated value
   */
  public <T> T evaluateNullable(
          EvaluationContext context,
          Function<EvaluationContext, T> evaluateNonNull,
          Function<EvaluationContext, T> evaluateUnsure
  ) {
    // The neverNull check comes first; the constructor assertion rules out having both flags set.
    if (isNeverNull()) {
      return evaluateNonNull.apply(context);
    }
    if (isAlwaysNull()) {
      return null;
    }
    return evaluateUnsure.apply(context);
  }

  @Override
  public Boolean evaluateNullableBoolean(EvaluationContext context) {
    return evaluateNullable(
            context,
            this::evaluateBoolean,
            this::evaluateUnsureBoolean
    );
  }

  @Override
  public boolean matches(EvaluationContext context) {
    if (isNeverNull()) {
      return evaluateBoolean(context);
    }
    if (isAlwaysNull()) {
      // An always-null filter never matches; a null result counts as no match.
      return false;
    }
    return unsureMatches(context);
  }

  @Override
  public abstract FilterNode clone();

  @Override
  public abstract String dumpTree(final String indentation);

  @Override
  public final FilterNode getParent() {
    return parent;
  }

  @Override
  public final void setParent(FilterNode parent) {
    this.parent = parent;
  }

  protected final void assertSameNodeType(final FilterNode node, final FilterNodeType expectedType) {
    if (!node.getNodeType().isOfType(expectedType)) {
      throw new WrongNodeTypeException(expectedType, node.getNodeType());
    }
  }

  protected final void assertSameNodeType(
          final FilterNode node,
          final Set<FilterNodeType> expectedTypeOptions
  ) {
    for (FilterNodeType expectedTypeOption : expectedTypeOptions) {
      if (node.getNodeType().isOfType(expectedTypeOption)) {
        return;
      }
    }
    // An empty set of options always throws.
    throw new WrongNodeTypeException(expectedTypeOptions, node.getNodeType());
  }

  public final void checkCompatibleTypes(
          final ValueType expectedType,
          final ValueType actualType
  ) {
    if (!isCompatibleWith(expectedType, actualType)) {
      throw new FilterTypeCheckingException(expectedType, actualType);
    }
  }

  @Override
  public boolean isCompatibleWith(Format format, FilterTarget filterTarget) {
    // Nodes that support format checks must override this; the default rejects the call.
    throw new UnsupportedOperationException();
  }

  @Override
  public Object getTag(TagKey key) {
    // A missing key returns the key's default value without storing it.
    return tags.getOrDefault(key, key.getDefaultValue());
  }

  @Override
  public void putTag(TagKey key, Object tag) {
    // Rejects values that are not of the key's declared type. A null tag throws
    // NullPointerException from getClass.
    if (!(key.getType().isAssignableFrom(tag.getClass()))) {
      throw new IllegalArgumentException();
    }
    tags.put(key, tag);
  }

  public Map<TagKey, Object> getTags() {
    // A read-only view; later putTag calls are visible through it.
    return Collections.unmodifiableMap(tags);
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public final void shouldBeOfType(ValueType expectedType) {
    ValueType actualType = getType();
    // Requires exact equality, with no widening, unlike checkCompatibleTypes.
    if (actualType != expectedType) {
      throw new FilterTypeCheckingException(expectedType, actualType);
    }
  }

  @Override
  public final boolean isLeafNode() {
    return this instanceof LeafNode;
  }

  @Override
  public final boolean isBooleanTerm() {
    return this instanceof BooleanTerm;
  }
}
