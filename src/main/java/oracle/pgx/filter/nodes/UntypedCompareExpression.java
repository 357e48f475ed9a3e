package oracle.pgx.filter.nodes;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.nodes.exceptions.FilterPreparationException;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;

/**
 * An ComparisonExpression that is not typed yet.
 */
public final class UntypedCompareExpression extends CompareExpression {

    /**
     * The operator is the only state this class adds to CompareExpression; clone, construct and
     * constructAndVisit all pass it unchanged to the node they build.
     */
    private final ComparisonOperator operator;

    /**
     * Construct a binary comparison operation of two expressions.
     *
     * @param left
     *            left party of the comparison
     * @param op
     *            operator denoting the comparison operation
     * @param right
     *            right party of the comparison
     */
    public UntypedCompareExpression(LeafNode left, ComparisonOperator op, LeafNode right) {
        super(left, right);
        operator = op;
    }

    @Override
    public UntypedCompareExpression clone() {
        // Both children are cloned, so the copy shares no child nodes with this expression; the
        // operator is an enum constant and is passed as is.
        return new UntypedCompareExpression(left.clone(), operator, right.clone());
    }

    @Override
    public String toString() {
        return left + " " + operator + " " + right;
    }

    /**
     * Ranks the numeric types by width so that the wider of two operands wins: INTEGER 0, LONG 1,
     * FLOAT 2, DOUBLE 3. Any other type throws IllegalArgumentException, so it is only called once
     * isNumericType holds for both sides.
     */
    private static int valueTypeToNumeral(ValueType type) {
        switch (type) {
            case INTEGER:
                return 0;
            case LONG:
                return 1;
            case FLOAT:
                return 2;
            case DOUBLE:
                return 3;
            default:
                throw new IllegalArgumentException("type");
        }
    }

    /**
     * Picks the type in which both operands are compared. A VERTEX on either side always wins. Two
     * numeric types widen to the higher rank, so INTEGER with FLOAT gives FLOAT and LONG with
     * DOUBLE gives DOUBLE. Any other pair keeps the left type, which relies on isCompatibleWith
     * having accepted the pair in createCompareExpression.
     */
    private static ValueType getComparisonType(ValueType leftType, ValueType rightType) {
        if (leftType == ValueType.VERTEX || rightType == ValueType.VERTEX) {
            return ValueType.VERTEX;
        } else if (leftType.isNumericType() && rightType.isNumericType()) {
            int ordLeft = valueTypeToNumeral(leftType);
            int ordRight = valueTypeToNumeral(rightType);
            // When the ranks are equal, both types are the same, so returning the right type is
            // equivalent.
            return ordLeft > ordRight ? leftType : rightType;
        } else {
            return leftType;
        }
    }

    /**
     * Create a EQCompare expression.
     *
     * @param left
     *            left child of the resulting compare expression
     * @param operator
     *            operator denoting the comparison operation
     * @param right
     *            right child of the resulting compare expression
     * @return a new compare expression that is equivalent
     */
    private static CompareExpression createEQCompare(LeafNode left, ComparisonOperator operator, LeafNode right) {
        // Numeric and temporal types share one path. The widened comparison type, not either
        // operand's own type, decides the node class.
        ValueType comparisonType = getComparisonType(left.getType(), right.getType());
        switch (comparisonType) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                // The comparison type is converted to its property type before it reaches the
                // factory, so an INTEGER-to-DOUBLE comparison is built as a DOUBLE comparison.
                return NumericCompareExpressionFactory.createNumericCompareExpression(left, right, operator,
                        ValueType.getPropertyType(comparisonType));
            case DATE:
                return new EQDateCompareExpression(left, right);
            case VERTEX:
                return new EQNodeCompareExpression(left, right);
            case EDGE:
                return new EQEdgeCompareExpression(left, right);
            case BOOLEAN:
                return new EQBooleanCompareExpression(left, right);
            case RO_STRING_SET:
                return new EQStringSetCompareExpression(left, right);
            case POINT2D:
                return new EQPoint2DCompareExpression(left, right);
            default:
                // The message names the two operand types rather than the widened type, because
                // that pair is what the filter actually contained.
                throw new UnsupportedOperationException("Cannot compare " + left.getType() + " and " + right.getType());
        }
    }

    /**
     * Create a NEQCompare expression.
     *
     * @param left
     *            left child of the resulting compare expression
     * @param operator
     *            operator denoting the comparison operation
     * @param right
     *            right child of the resulting compare expression
     * @return a new compare expression that is equivalent
     */
    private static CompareExpression createNEQCompare(LeafNode left, ComparisonOperator operator, LeafNode right) {
        // Mirrors createEQCompare, with inequality node classes for the non-numeric types.
        ValueType comparisonType = getComparisonType(left.getType(), right.getType());
        switch (comparisonType) {
            case INTEGER:
            case LONG:
            case FLOAT:
            case DOUBLE:
            case DATE:
            case LOCAL_DATE:
            case TIME:
            case TIMESTAMP:
            case TIME_WITH_TIMEZONE:
            case TIMESTAMP_WITH_TIMEZONE:
                return NumericCompareExpressionFactory.createNumericCompareExpression(left, right, operator,
                        ValueType.getPropertyType(comparisonType));
            case VERTEX:
                return new NEQNodeCompareExpression(left, right);
            case EDGE:
                return new NEQEdgeCompareExpression(left, right);
            case BOOLEAN:
                return new NEQBooleanCompareExpression(left, right);
            case RO_STRING_SET:
                return new NEQStringSetCompareExpression(left, right);
            case POINT2D:
                return new NEQPoint2DCompareExpression(left, right);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Create a special comparison expression for +/-INF or NAN.
     *
     * @param operator
     *            operator to compare with
     * @param specialConst
     *            Constant node that must either be +-INF or NAN
     * @param other
     *            other child of the expression that must have an equivalent float/double type to the constant node
     * @return a new compare expression that is equivalent
     */
    private static CompareExpression createSpecialCompare(ComparisonOperator operator, ConstantNode specialConst,
            LeafNode other) {
        // Only reached when isSpecialValue is true, so any constant that is not an infinity is
        // handled as NaN. Every operator other than EQUAL gets the negated check; the only caller
        // passes EQUAL or NOTEQUAL. Any constant type other than FLOAT gets the double variant.
        if (specialConst.isInfinity()) {
            if (operator == ComparisonOperator.EQUAL) {
                if (specialConst.getType() == ValueType.FLOAT) {
                    // The sign of the infinity is carried into the check, so +INF and -INF are
                    // tested separately.
                    return new IsInfinityCheckFloat(other, specialConst.isPosInfinity());
                } else {
                    return new IsInfinityCheckDouble(other, specialConst.isPosInfinity());
                }
            } else {
                if (specialConst.getType() == ValueType.FLOAT) {
                    return new IsNotInfinityCheckFloat(other, specialConst.isPosInfinity());
                } else {
                    return new IsNotInfinityCheckDouble(other, specialConst.isPosInfinity());
                }
            }
        } else {
            if (operator == ComparisonOperator.EQUAL) {
                if (specialConst.getType() == ValueType.FLOAT) {
                    return new IsNaNCheckFloat(other);
                } else {
                    return new IsNaNCheckDouble(other);
                }
            } else {
                if (specialConst.getType() == ValueType.FLOAT) {
                    return new IsNotNaNCheckFloat(other);
                } else {
                    return new IsNotNaNCheckDouble(other);
                }
            }
        }
    }

    /**
     * Create a typed compare expression for the given type.
     *
     * @param left
     *            left party of the comparison
     * @param operator
     *            operator denoting the comparison operation
     * @param right
     *            right party of the comparison
     * @return a new typed compare expression
     */
    private static CompareExpression createTypedCompareExpression(LeafNode left, ComparisonOperator operator,
            LeafNode right) {
        // Both operand types are checked against the operator before any node is built, so an
        // illegal operand fails even when the other side is a special constant.
        if (!operator.isLegalOperation(left.getType())) {
            throw new FilterTypeCheckingException(ValueType.INTEGER, left.getType());
        }
        if (!operator.isLegalOperation(right.getType())) {
            throw new FilterTypeCheckingException(ValueType.INTEGER, right.getType());
        }
        // Equality against +/-INF or NaN becomes a dedicated check. Under IEEE 754, NaN equals
        // nothing, not even itself, so a plain equality with a NaN constant would never match. The
        // left constant is tested first; if both sides are special, the right operand becomes the
        // value being checked.
        if (operator == ComparisonOperator.EQUAL || operator == ComparisonOperator.NOTEQUAL) {
            if (left.getNodeType() == FilterNodeType.CONSTANT) {
                ConstantNode leftConst = (ConstantNode) left;
                if (leftConst.isSpecialValue()) {
                    return createSpecialCompare(operator, leftConst, right);
                }
            }
            if (right.getNodeType() == FilterNodeType.CONSTANT) {
                ConstantNode rightConst = (ConstantNode) right;
                if (rightConst.isSpecialValue()) {
                    return createSpecialCompare(operator, rightConst, left);
                }
            }
        }
        // Ordering operators always go through the numeric factory with the widened type. Only
        // equality and inequality have the per-type dispatch below.
        switch (operator) {
            case LESS:
            case LESSEQUAL:
            case GREATER:
            case GREATEREQUAL:
                return NumericCompareExpressionFactory.createNumericCompareExpression(left, right, operator,
                        ValueType.getPropertyType(getComparisonType(left.getType(), right.getType())));
            case EQUAL:
                return createEQCompare(left, operator, right);
            case NOTEQUAL:
                return createNEQCompare(left, operator, right);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Create a CompareExpression specialised for Sparse type.
     *
     * @param left
     *            left party of the comparison
     * @param operator
     *            operator denoting the comparison operation
     * @param right
     *            right party of the comparison
     * @return a new compare expression
     */
    private static CompareExpression createSparseCompareExpression(LeafNode left, ComparisonOperator operator,
            LeafNode right) {
        // Chosen whenever either side is SPARSE, whatever the other side's type is. All six
        // operators get a dedicated sparse node.
        switch (operator) {
            case LESS:
                return new SparseLTCompareExpression(left, right);
            case LESSEQUAL:
                return new SparseLECompareExpression(left, right);
            case GREATER:
                return new SparseGTCompareExpression(left, right);
            case GREATEREQUAL:
                return new SparseGECompareExpression(left, right);
            case EQUAL:
                return new SparseEQCompareExpression(left, right);
            case NOTEQUAL:
                return new SparseNECompareExpression(left, right);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Create a CompareExpression specialised for the String type.
     *
     * @param left
     *            left party of the comparison
     * @param operator
     *            operator denoting the comparison operation
     * @param right
     *            right party of the comparison
     * @return a new compare expression
     */
    private static CompareExpression createStringCompareExpression(LeafNode left, ComparisonOperator operator,
            LeafNode right) {
        // Only reached when both sides are STRING. A STRING compared with another type goes
        // through isCompatibleWith instead.
        switch (operator) {
            case LESS:
                return new StringLTCompareExpression(left, right);
            case LESSEQUAL:
                return new StringLECompareExpression(left, right);
            case GREATER:
                return new StringGTCompareExpression(left, right);
            case GREATEREQUAL:
                return new StringGECompareExpression(left, right);
            case EQUAL:
                return new StringEQCompareExpression(left, right);
            case NOTEQUAL:
                return new StringNECompareExpression(left, right);
            default:
                throw new UnsupportedOperationException();
        }
    }

    /**
     * Create a compare expression for a given input.
     *
     * @param left
     *            left party of the comparison
     * @param op
     *            operator denoting the comparison operation
     * @param right
     *            right party of the comparison
     * @return a new compare expression
     */
    public static CompareExpression createCompareExpression(LeafNode left, ComparisonOperator op, LeafNode right) {
        // handle unbound compare expressions
        CompareExpression typedComp;
        // The order of these checks matters. A missing type on either side gives an unbound
        // comparison before any type-based dispatch. SPARSE is tested before STRING, and only
        // pairs that pass isCompatibleWith reach the typed path. Every other pair throws.
        ValueType leftType = left.getType();
        ValueType rightType = right.getType();
        if (leftType == null || rightType == null) {
            typedComp = new UnboundComparisonExpression(left, op, right);
        } else if (leftType == ValueType.SPARSE || rightType == ValueType.SPARSE) {
            typedComp = createSparseCompareExpression(left, op, right);
        } else if (leftType == ValueType.STRING && rightType == ValueType.STRING) {
            typedComp = createStringCompareExpression(left, op, right);
        } else if (isCompatibleWith(leftType, rightType)) {
            typedComp = createTypedCompareExpression(left, op, right);
        } else {
            throw new FilterTypeCheckingException(leftType, rightType);
        }
        return typedComp;
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> constructAndVisit(FilterNodeModifyingVisitor visitor,
            LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        // The node is rebuilt with the given children but the same operator and tags. alwaysNull
        // and neverNull are not used by this node.
        return visitor.visit(this.copyTagsInto(new UntypedCompareExpression(left, operator, right)));
    }

    @Override
    public final CompareExpression construct(LeafNode left, LeafNode right, boolean alwaysNull, boolean neverNull) {
        // Same rebuild as constructAndVisit, without visiting the result.
        return this.copyTagsInto(new UntypedCompareExpression(left, operator, right));
    }

    /**
     * Prepares the KeyAccess for later evaluation.
     *
     * @param left
     *            left child in an UntypedCompareExpression
     * @param right
     *            right child in an UntypedCompareExpression
     * @param node
     *            child to be checked (most cases its left or right )
     * @param nodeKeyMapping
     *            mapping used to transform the keys
     * @return prepared KeyAccessNode
     */
    public static KeyAccessNode prepareKeyAccessForStreamFilter(LeafNode left, LeafNode right, LeafNode node,
            VertexKeyMapping nodeKeyMapping) {
        // The type is checked before the node kind. The error reports the types of both comparison
        // operands rather than only the checked node's type.
        if (!isCompatibleWith(node.getType(), nodeKeyMapping.getType())) {
            throw new FilterTypeCheckingException(left.getType(), right.getType());
        }
        // Only a reference node can be turned into a key access; a constant or any other node kind
        // is rejected.
        if (node.getNodeType() != FilterNodeType.REF) {
            throw new FilterPreparationException(ErrorMessages.getMessage("FILTER_EXPECTED_OTHER_TYPE",
                    FilterNodeType.REF, node.getNodeType()));
        }
        RefNode refNode = (RefNode) node;
        return new KeyAccessNode(refNode, nodeKeyMapping);
    }

    /**
     * Substitutes the constant node to the correct local vertex-ID based on the key type.
     *
     * @param left
     *            left child in an UntypedCompareExpression
     * @param right
     *            right child in an UntypedCompareExpression
     * @param filterNode
     *            child to be checked (most cases its left or right )
     * @param vertexKeyMapping
     *            mapping to transform constant to the correct local id
     * @return ConstantNode with updated node id as value
     */
    public static ConstantNode checkNodeMappingAndUpdate(LeafNode left, LeafNode right, LeafNode filterNode,
            VertexKeyMapping vertexKeyMapping) {
        // Shorthand for the strict variant: a key that cannot be found throws instead of returning
        // null.
        return getNodeMappingAndUpdate(left, right, filterNode, vertexKeyMapping, false);
    }

    /**
     * Substitutes the constant node to the correct local vertex-ID based on the key type.
     *
     * @param left
     *            left child in an UntypedCompareExpression
     * @param right
     *            right child in an UntypedCompareExpression
     * @param filterNode
     *            child to be checked (most cases its left or right )
     * @param vertexKeyMapping
     *            mapping to transform constant to the correct local id
     * @param returnNullConstant
     *            flag whether or not to return null in case the id node cannot be found
     * @return ConstantNode with updated node id as value
     */
    public static ConstantNode getNodeMappingAndUpdate(LeafNode left, LeafNode right, LeafNode filterNode,
            VertexKeyMapping vertexKeyMapping, boolean returnNullConstant) {
        // The same type check as prepareKeyAccessForStreamFilter, with the error again reporting
        // both comparison operands.
        if (!isCompatibleWith(filterNode.getType(), vertexKeyMapping.getType())) {
            throw new FilterTypeCheckingException(left.getType(), right.getType());
        }

        if (filterNode.getType() != ValueType.VERTEX && filterNode.getNodeType() != FilterNodeType.CONSTANT) {
            throw new FilterPreparationException(
                    ErrorMessages.getMessage("NODE_ID_FILTERING_ONLY_ON_CONSTANTS", new Object[0]));
        }

        ConstantNode constantNode = (ConstantNode) filterNode;

        // The constant's key is mapped through the vertex key mapping; -1 means the mapping has no
        // vertex for that key.
        final int nodeId = constantNode.evaluateNodeKey(vertexKeyMapping);
        if (nodeId == -1) {
            // With returnNullConstant set, the caller receives null and must handle the missing
            // vertex itself.
            if (returnNullConstant) {
                return null;
            }

            throw new FilterPreparationException(
                    ErrorMessages.getMessage("NODE_KEY_NOT_FOUND", constantNode.toString()));
        }

        // The returned constant holds the mapped id, not the original key.
        return new ConstantNode(nodeId, true);
    }

    @Override
    public Boolean evaluateUnsureBoolean(EvaluationContext context) {
        // An untyped comparison is never evaluated. It has to be replaced through
        // createCompareExpression first.
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean unsureMatches(EvaluationContext context) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String dumpTree(String indent) {
        // Example with indent "": "Compare[", the left subtree indented by one tab, a tab and the
        // operator, the right subtree indented by one tab, then "]". Each part is on its own line.
        StringBuilder builder = new StringBuilder();
        builder.append(indent).append("Compare[\n");
        builder.append(left.dumpTree(indent + "\t"));
        builder.append("\n");
        builder.append(indent).append("\t").append(operator);
        builder.append("\n");
        builder.append(right.dumpTree(indent + "\t"));
        builder.append("\n");
        builder.append(indent).append("]");
        return builder.toString();
    }

    @Override
    public ComparisonOperator getOperator() {
        return operator;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }

}
