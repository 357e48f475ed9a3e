/*
 * Computes a LONG degree for the vertex that a RefNode evaluates to. Subclasses supply the degree
 * lookup and the set of formats they accept. There are two paths. The nullable path
 * (evaluateUnsureLong) checks the ref's result for null first, and the float and double variants
 * build on it. The non-null path (evaluateLong) passes the ref's vertex straight to the lookup.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;

import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterTarget;

/**
 * Node for the Degree method call in the filter
 */
public abstract class AbstractDegreeCallNode extends MethodCallNode implements RefOperatorFilterNode {

  protected final RefNode ref;

  public AbstractDegreeCallNode(
          final RefNode ref,
          final boolean alwaysNull,
          final boolean neverNull
  ) {
    super(alwaysNull, neverNull);
    this.ref = ref;
    // Makes this call node the ref's parent, so walking up from the ref reaches it.
    this.ref.setParent(this);
  }

  @Override
  public final Long evaluateUnsureLong(EvaluationContext context) {
    Integer vertex = ref.evaluateNullableNode(context);
    // A null vertex gives a null degree, and the lookup is skipped.
    if (vertex == null) {
      return null;
    }
    return evaluateDegreeForVertex(context, vertex);
  }

  @Override
  public final Float evaluateUnsureFloat(EvaluationContext context) {
    Long value = evaluateUnsureLong(context);
    return value == null ? null : value.floatValue();
  }

  @Override
  public final Double evaluateUnsureDouble(EvaluationContext context) {
    Long value = evaluateUnsureLong(context);
    return value == null ? null : value.doubleValue();
  }

  @Override
  public final long evaluateLong(EvaluationContext context) {
    // Used only when the node is known never to be null, so no null check is done here.
    return evaluateDegreeForVertex(context, ref.evaluateNode(context));
  }

  @Override
  public final float evaluateFloat(EvaluationContext context) {
    // Widening to float rounds large degrees. For example, 16777217 becomes 16777216.0f.
    return evaluateLong(context);
  }

  @Override
  public final double evaluateDouble(EvaluationContext context) {
    return evaluateLong(context);
  }

  protected abstract long evaluateDegreeForVertex(EvaluationContext context, int vertex);

  /**
   * Valid formats for this filter node
   *
   * @return a set of formats
   */
  protected abstract Set<Format> getValidFormats();

  @Override
  public boolean isCompatibleWith(Format format, FilterTarget filterTarget) {
    // Only STREAM and DB targets are limited to the subclass's formats. Any other target accepts
    // every format.
    if (filterTarget == FilterTarget.STREAM || filterTarget == FilterTarget.DB) {
      return getValidFormats().contains(format);
    }
    return true;
  }

  @Override
  public abstract AbstractDegreeCallNode clone();

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.DEGREE_METHOD_CALL;
  }

  @Override
  public ValueType getType() {
    return ValueType.LONG;
  }

  @Override
  public Set<RefType> getRefType() {
    return ref.getRefType();
  }

  @Override
  public RefNode getRefNode() {
    return ref;
  }
}
