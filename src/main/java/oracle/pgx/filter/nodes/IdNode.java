/*
 * Models a named identifier leaf in the filter tree with an optional value type and the two
 * nullability flags. It cannot be evaluated: every boolean evaluation method throws. Rewriting
 * goes only through the reference-aware modifier path, and prepare runs a legalizing pass and then
 * a specializing pass.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.modifiers.FilterSpecializer;
import oracle.pgx.filter.nodes.modifiers.RefNodeLegalizer;

public final class IdNode extends AbstractFilterNode {

  private final String name;
  private final ValueType type;

  public IdNode(String name) {
    this(name, false, false);
  }

  public IdNode(String name, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.name = name;
    // Without an explicit type the field stays null, so getType returns null for nodes built by
    // the first two constructors.
    this.type = null;
  }

  public IdNode(String name, ValueType type, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.name = name;
    this.type = type;
  }

  @Override
  public FilterNode clone() {
    // The copy keeps name, type and nullability flags.
    return new IdNode(name, type, this.isAlwaysNull(), this.isNeverNull());
  }

  @Override
  public String toString() {
    return name;
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.ID;
  }

  public IdNode prepare(PrepareContext context, RefNode refNode) {
    // Legalization runs first, so the specializer sees the node the legalizer returned, and both
    // passes receive the same reference.
    IdNode ret = applyModifier(new RefNodeLegalizer(), refNode);
    return ret.applyModifier(new FilterSpecializer(context), refNode);
  }

  @Override
  @Deprecated
  public IdNode applyModifier(FilterNodeModifyingVisitor visitor) {
    // The cast assumes the modification produced an IdNode. A visitor returning another node type
    // makes it throw ClassCastException.
    return (IdNode) super.applyModifier(visitor);
  }

  @Override
  public IdNode applyModifier(FilterNodeModifyingVisitor visitor, RefNode refNode) {
    return (IdNode) super.applyModifier(visitor, refNode);
  }

  @Override
  @Deprecated
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // The visitor needs a reference to handle an identifier, so callers must use the two-argument
    // overload.
    throw new UnsupportedOperationException();
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor,
      RefNode refNode) {
    // The visitor's result is passed back as it is, either a node or both/any branches.
    return visitor.visit(this, refNode);
  }

  @Override
  public final Boolean evaluateUnsureBoolean(EvaluationContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // An identifier has no truth value of its own.
    throw new UnsupportedOperationException();
  }

  @Override
  public final boolean unsureMatches(EvaluationContext context) {
    throw new UnsupportedOperationException();
  }

  @Override
  public ValueType getType() {
    return this.type;
  }

  public String getName() {
    return name;
  }

  @Override
  public String dumpTree(String indent) {
    // With indent "\t" and name "x" this yields "\tId[x]".
    return indent + "Id[" + getName() + "]";
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

}
