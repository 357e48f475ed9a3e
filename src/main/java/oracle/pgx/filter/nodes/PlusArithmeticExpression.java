/*
 * Implements binary addition as a filter-expression node. Each evaluate method asks the left and
 * right operand nodes for a value of the requested numeric type and adds the two values. The
 * nullable variants return null when either operand yields null, while the primitive variants add
 * directly. construct and constructAndVisit let a rewriting visitor rebuild the node around new
 * operands and null flags, carrying over this node's tags.
 */
package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;

final class PlusArithmeticExpression extends SpecificArithmeticExpression {

	public PlusArithmeticExpression(LeafNode left, LeafNode right) {
		this(left, right,false, false);
	}

	/**
	 * alwaysNull and neverNull are handed to the superclass unchanged; the two-argument
	 * constructor passes false for both.
	 */
	public PlusArithmeticExpression(LeafNode left, LeafNode right,boolean alwaysNull, boolean neverNull) {
		super(left, ArithmeticOperator.PLUS, right,alwaysNull, neverNull);
	}



	@Override
	public final Integer evaluateUnsureInt(EvaluationContext context) {
		Integer left = this.left.evaluateNullableInt(context);
		Integer right = this.right.evaluateNullableInt(context);
		// Null propagates: a missing operand makes the whole sum null rather than being treated as
		// zero, so null + 3 gives null.
		if (left == null || right == null) {
			return null;
		}
		return left + right;
	}

	@Override
	public final Float evaluateUnsureFloat(EvaluationContext context) {
		Float left = this.left.evaluateNullableFloat(context);
		Float right = this.right.evaluateNullableFloat(context);
		if (left == null || right == null) {
			return null;
		}
		return left + right;
	}

	@Override
	public final Double evaluateUnsureDouble(EvaluationContext context) {
		Double left = this.left.evaluateNullableDouble(context);
		Double right = this.right.evaluateNullableDouble(context);
		if (left == null || right == null) {
			return null;
		}
		return left + right;
	}

	@Override
	public final Long evaluateUnsureLong(EvaluationContext context) {
		Long left = this.left.evaluateNullableLong(context);
		Long right = this.right.evaluateNullableLong(context);
		if (left == null || right == null) {
			return null;
		}
		return left + right;
	}

	@Override
	public final int evaluateInt(EvaluationContext context) {
		int left = this.left.evaluateInt(context);
		int right = this.right.evaluateInt(context);
		// This is plain Java int addition, so overflow wraps silently: Integer.MAX_VALUE + 1
		// yields Integer.MIN_VALUE, and the long variant behaves the same way.
		return left + right;
	}

	@Override
	public final float evaluateFloat(EvaluationContext context) {
		float left = this.left.evaluateFloat(context);
		float right = this.right.evaluateFloat(context);
		return left + right;
	}

	@Override
	public final double evaluateDouble(EvaluationContext context) {
		double left = this.left.evaluateDouble(context);
		double right = this.right.evaluateDouble(context);
		return left + right;
	}

	@Override
	public final long evaluateLong(EvaluationContext context) {
		long left = this.left.evaluateLong(context);
		long right = this.right.evaluateLong(context);
		return left + right;
	}

	@Override
	public PlusArithmeticExpression clone() {
		// Both operands are cloned recursively, and the copy is built through the two-argument
		// constructor, so its alwaysNull and neverNull are both false.
		return new PlusArithmeticExpression(left.clone(), right.clone());
	}

	@Override
	public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
			LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull)  {
		// The rebuilt node gets this node's tags before the visitor sees it, so the tags survive
		// the rewrite.
		return visitor.visit(copyTagsInto(new PlusArithmeticExpression(left, right,alwaysNull,neverNull)));
	}

	@Override
	public final PlusArithmeticExpression construct(LeafNode left, LeafNode right,boolean alwaysNull, boolean neverNull) {
		return copyTagsInto(new PlusArithmeticExpression(left, right,alwaysNull,neverNull));
	}


}
