/*
 * Rewrites a filter expression tree after analysis. Each node is checked for operand types and
 * then replaced by a specialized node bound to runtime data held by the PrepareContext, such as
 * vertex tables, degree caches, label properties, key mappings and UDF executors. Every visit
 * returns Either.left with the replacement, or with the node itself when it already fits. The
 * context's getGlobalizedAccesses switch decides how a node is bound. When it is off, the ref
 * node's slot is turned into one table index and only that table's data is bound. When it is on,
 * arrays indexed by table index are built over all tables of the entity type, and the per-table
 * pieces must agree on one common type. The alwaysNull and neverNull flags of each new node
 * combine the ref node's own flags with whether the bound per-table data is missing.
 */
package oracle.pgx.filter.nodes.modifiers;

import it.unimi.dsi.fastutil.ints.Int2ObjectFunction;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.EntityType;
import oracle.pgx.common.types.IdType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;
import oracle.pgx.filter.evaluation.PrepareContext;
import oracle.pgx.filter.nodes.AbstractFilterNode;
import oracle.pgx.filter.nodes.ArithmeticExpression;
import oracle.pgx.filter.nodes.BinaryBooleanExpression;
import oracle.pgx.filter.nodes.BooleanExpression;
import oracle.pgx.filter.nodes.BooleanTerm;
import oracle.pgx.filter.nodes.BothAnyBranches;
import oracle.pgx.filter.nodes.CastCallNode;
import oracle.pgx.filter.nodes.ConstantNode;
import oracle.pgx.filter.nodes.EdgeLabelAccess;
import oracle.pgx.filter.nodes.EntityHasLabel;
import oracle.pgx.filter.nodes.FilterNode;
import oracle.pgx.filter.nodes.GlobalConstantNode;
import oracle.pgx.filter.nodes.GlobalEdgeLabelAccess;
import oracle.pgx.filter.nodes.GlobalEntityHasLabel;
import oracle.pgx.filter.nodes.GlobalKeyAccessNode;
import oracle.pgx.filter.nodes.GlobalVertexLabelsAccess;
import oracle.pgx.filter.nodes.GlobalizedInDegreeCallNode;
import oracle.pgx.filter.nodes.GlobalizedOutDegreeCallNode;
import oracle.pgx.filter.nodes.IdNode;
import oracle.pgx.filter.nodes.InCallNode;
import oracle.pgx.filter.nodes.InDegreeCallNode;
import oracle.pgx.filter.nodes.IsNullCallNode;
import oracle.pgx.filter.nodes.KeyAccessNode;
import oracle.pgx.filter.nodes.LeafNode;
import oracle.pgx.filter.nodes.LogicalOperator;
import oracle.pgx.filter.nodes.OutDegreeCallNode;
import oracle.pgx.filter.nodes.PropertyNode;
import oracle.pgx.filter.nodes.RefNode;
import oracle.pgx.filter.nodes.RefType;
import oracle.pgx.filter.nodes.SpecificArithmeticExpression;
import oracle.pgx.filter.nodes.TypedCallStatementNode;
import oracle.pgx.filter.nodes.UnaryBooleanExpression;
import oracle.pgx.filter.nodes.UnspecificBinaryArithmeticExpression;
import oracle.pgx.filter.nodes.UnspecificUnaryArithmeticExpression;
import oracle.pgx.filter.nodes.UntypedCallStatementNode;
import oracle.pgx.filter.nodes.UntypedCompareExpression;
import oracle.pgx.filter.nodes.UntypedPropertyNode;
import oracle.pgx.filter.nodes.VertexLabelsAccess;
import oracle.pgx.filter.nodes.exceptions.FilterTypeCheckingException;
import oracle.pgx.runtime.EdgeKeyMapping;
import oracle.pgx.runtime.GmVertexTable;
import oracle.pgx.runtime.property.GmSetProperty;
import oracle.pgx.runtime.property.GmStringProperty;
import oracle.pgx.runtime.property.GmStringSetProperty;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.exception.UnknownUdfException;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.vertexkeymapping.VertexKeyMapping;
import oracle.pgx.udf.UdfSchema;

/**
 * Tree node modifying visitor that performs type specific replacements.
 */
public class FilterSpecializer implements FilterNodeModifyingVisitor {

    /**
     * Source of all runtime data the rewrites bind to: UDFs and their executors, table counts, the
     * slot-to-table mapping, vertex tables, degree caches, labels, key mappings, global type info,
     * the filter target and the globalized-access switch. The field is final and is only read
     * here.
     */
    private final PrepareContext context;

    /**
     * Creates a new {@link FilterSpecializer}
     *
     * @param context
     *         the collect results of the analysis stage
     */
    public FilterSpecializer(PrepareContext context) {
        this.context = context;
    }

    @Override
    public Either<BooleanExpression, BothAnyBranches> visit(BinaryBooleanExpression node) {
        // Both operands must pass the BOOLEAN compatibility check. The node itself is then kept
        // unchanged, because binary boolean nodes need no runtime binding.
        node.checkCompatibleTypes(ValueType.BOOLEAN, node.getLeft().getType());
        node.checkCompatibleTypes(ValueType.BOOLEAN, node.getRight().getType());
        return Either.left(node);
    }

    @Override
    public Either<BooleanExpression, BothAnyBranches> visit(UnaryBooleanExpression node) {
        node.checkCompatibleTypes(ValueType.BOOLEAN, node.getTerm().getType());
        // A unary expression with operator NONE only wraps its term. When that term is already a
        // BooleanExpression, the wrapper is dropped and the term is returned in its place, so
        // NONE(a AND b) becomes (a AND b). Any other operator, or a term that is not a
        // BooleanExpression, keeps the node.
        if (node.getLogicalOperator() == LogicalOperator.NONE && node.getTerm() instanceof BooleanExpression) {
            return Either.left((BooleanExpression) node.getTerm());
        }
        return Either.left(node);
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(ArithmeticExpression expression) {
        // An already specific arithmetic expression only needs the numeric-children check and is
        // returned as is.
        expression.checkChildrenAreNumericOnly();
        return Either.left(expression);
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(UnspecificBinaryArithmeticExpression node) {
        node.checkChildrenAreNumericOnly();
        LeafNode newLeft = node.getLeft();
        LeafNode newRight = node.getRight();
        // The operator-generic binary node is replaced by the specific expression the factory
        // builds from the two operands and the operator. The operands are taken as the node
        // currently holds them.
        SpecificArithmeticExpression specificBinaryArithmeticExpression =
                UnspecificBinaryArithmeticExpression.createSpecificArithmeticExpression(newLeft,
                        node.getOperator(), newRight);
        return Either.left(specificBinaryArithmeticExpression);
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(UnspecificUnaryArithmeticExpression node) {
        node.checkChildrenAreNumericOnly();
        LeafNode newOperand = node.getOperand();
        // Same replacement as the binary case for a one-operand expression. The factory chooses
        // the concrete node from the operator and the operand.
        LeafNode unaryArithmeticExpression =
                UnspecificUnaryArithmeticExpression.createUnaryArithmeticExpression(node.getOperator(), newOperand);
        return Either.left(unaryArithmeticExpression);
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(SpecificArithmeticExpression node) {
        LeafNode newLeft = node.getLeft();
        LeafNode newRight = node.getRight();
        // Unlike checkChildrenAreNumericOnly in the other arithmetic visits, a null operand type
        // is tolerated here. Only a known, non-numeric type on either side makes this throw. An
        // operand whose type is null passes, while a boolean operand fails with
        // OPERATION_ONLY_DEFINED_ON_NUMERIC_TYPES.
        if ((newLeft.getType() != null && !newLeft.getType().isNumericType()) ||
                (newRight.getType() != null && !newRight.getType().isNumericType())) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("OPERATION_ONLY_DEFINED_ON_NUMERIC_TYPES", node));
        }
        return Either.left(node);
    }

    @Override
    public Either<TypedCallStatementNode, BothAnyBranches> visit(UntypedCallStatementNode node) {
        // getUdf throws before any argument is converted if the resolved UDF's signature does not
        // fit this call, so the loop below only runs for a compatible UDF.
        Udf udf = getUdf(node);
        ArrayList<LeafNode> newArgumentNodes = new ArrayList<>(node.getArguments().size());
        // Declared UDF arguments are walked in step with the call's arguments, so the i-th call
        // argument is converted to the type of the i-th declared argument.
        Iterator<UdfSchema.Argument> udfArguments = udf.getArguments().iterator();
        for (LeafNode argumentNode : node.getArguments()) {
            ValueType destinationType = ValueType.fromPropertyType(udfArguments.next().getType());
            // Objects.equals lets a null argument type be compared without throwing. Any mismatch,
            // including a null argument type against a known destination type, falls through to
            // the cast below.
            if (Objects.equals(destinationType, argumentNode.getType())) {
                // no cast needed
                newArgumentNodes.add(argumentNode);
                continue;
            }
            // The new cast is specialized right away, the same step visit(CastCallNode) applies,
            // so the argument list holds only specialized nodes.
            CastCallNode newArgumentNode = new CastCallNode(argumentNode, destinationType).createSpecializedNode();
            newArgumentNodes.add(newArgumentNode);
        }
        // The typed call carries the UDF, the possibly cast arguments, an executor that the
        // context creates for this UDF, and the original node's evaluation context.
        return Either.left(new TypedCallStatementNode(udf, newArgumentNodes,
                context.createUdfExecutor(udf), node.getUdfEvaluationContext()));
    }

    /**
     * Looks the function up by namespace and name. When the signature check fails, it builds a
     * signature string from the argument value types so the UnknownUdfException can show both the
     * call's signature and the found UDF's signature.
     */
    private Udf getUdf(UntypedCallStatementNode node) {
        String functionName = node.getFunctionName();
        Udf udf = context.getUdf(node.getNamespace(), functionName);
        if (node.isSignatureCompatibleUdf(udf)) {
            return udf;
        }
        List<ValueType> arguments = node.getArguments().stream().map(FilterNode::getType).collect(Collectors.toList());
        String udfSignature = Udf.formatValueTypeSignature(functionName, arguments);
        throw new UnknownUdfException(udfSignature, udf.formatSignature());
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(CastCallNode node) {
        // cast node always needs a cast, so no need for optimizing it away
        return Either.left(node.createSpecializedNode());
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(InCallNode node) {
        // Specialization is delegated entirely to the node, with no binding from the context.
        return Either.left(node.createSpecializedNode());
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(OutDegreeCallNode node) {
        // The new node keeps the same ref and copies its null flags unchanged. Only the vertex
        // table and out-degree cache binding depends on the access mode.
        RefNode refNode = node.getRefNode();
        // Globalized mode binds every vertex table with its out-degree cache, both indexed by
        // table index, so the node can serve a vertex from any table.
        if (context.getGlobalizedAccesses()) {
            int numTables = context.getNumTables(EntityType.VERTEX);
            GmVertexTable[] newVertexTableArray = new GmVertexTable[numTables];
            LongArray[] outDegreeCaches = new LongArray[numTables];
            for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
                newVertexTableArray[tableIndex] = context.getVertexTable(tableIndex);
                outDegreeCaches[tableIndex] = context.getOutDegreeCache(tableIndex);
            }
            boolean newAlwaysNull = refNode.isAlwaysNull();
            boolean newNeverNull = refNode.isNeverNull();
            return Either.left(new GlobalizedOutDegreeCallNode(refNode, newVertexTableArray,
                    outDegreeCaches, newAlwaysNull, newNeverNull));
        } else {
            // getIndex is a slot, not a table index. It has to go through getTableIndexAtSlot
            // before any table lookup, or the wrong table and cache would be bound.
            int tableSlot = refNode.getIndex();
            int tableIndex = context.getTableIndexAtSlot(EntityType.VERTEX, tableSlot);
            GmVertexTable vertexTable = context.getVertexTable(tableIndex);
            LongArray outDegreeCache = context.getOutDegreeCache(tableIndex);
            boolean newAlwaysNull = refNode.isAlwaysNull();
            boolean newNeverNull = refNode.isNeverNull();
            return Either.left(new OutDegreeCallNode(refNode, vertexTable, outDegreeCache, newAlwaysNull, newNeverNull));
        }
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(InDegreeCallNode node) {
        // Mirrors the out-degree case, binding in-degree caches instead: one table for localized
        // access, or arrays over all vertex tables for globalized access.
        RefNode refNode = node.getRefNode();
        if (context.getGlobalizedAccesses()) {
            int numTables = context.getNumTables(EntityType.VERTEX);
            GmVertexTable[] newVertexTableArray = new GmVertexTable[numTables];
            LongArray[] inDegreeCaches = new LongArray[numTables];
            for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
                newVertexTableArray[tableIndex] = context.getVertexTable(tableIndex);
                inDegreeCaches[tableIndex] = context.getInDegreeCache(tableIndex);
            }
            boolean newAlwaysNull = refNode.isAlwaysNull();
            boolean newNeverNull = refNode.isNeverNull();
            return Either.left(new GlobalizedInDegreeCallNode(refNode, newVertexTableArray,
                    inDegreeCaches, newAlwaysNull, newNeverNull));
        } else {
            int tableSlot = refNode.getIndex();
            int tableIndex = context.getTableIndexAtSlot(EntityType.VERTEX, tableSlot);
            GmVertexTable vertexTable = context.getVertexTable(tableIndex);
            LongArray inDegreeCache = context.getInDegreeCache(tableIndex);
            boolean newAlwaysNull = refNode.isAlwaysNull();
            boolean newNeverNull = refNode.isNeverNull();
            return Either.left(new InDegreeCallNode(refNode, vertexTable, inDegreeCache, newAlwaysNull, newNeverNull));
        }
    }

    @Override
    public Either<IdNode, BothAnyBranches> visit(IdNode node, RefNode refNode) {
        // The id's type is looked up by name in the global type info for the ref's entity type. If
        // the resulting newType is null, the node is built with the first flag true and the second
        // false; otherwise the flags are reversed.
        EntityType entityType = refNode.getEntityType();
        ValueType newType = ValueType.fromPropertyType(context.getGlobalTypeInfo(node.getName(), entityType));
        return Either.left(new IdNode(node.getName(), newType, newType == null, newType != null));
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(IsNullCallNode node) {
        // Specialization is delegated to the node itself.
        return Either.left(node.createSpecializedNode());
    }

    @Override
    public Either<BooleanExpression, BothAnyBranches> visit(UntypedCompareExpression node) {
        LeafNode newLeft = node.getLeft();
        LeafNode newRight = node.getRight();
        ValueType leftType = newLeft.getType();
        ValueType rightType = newRight.getType();
        // Stream filtering only prepares key access on the vertex-typed sides, using the context's
        // vertex key mapping with no table index. When both sides are VERTEX, the right side is
        // prepared with the already replaced left.
        if (context.getFilterTarget() == FilterTarget.STREAM) {
            if (leftType == ValueType.VERTEX) {
                newLeft =
                        UntypedCompareExpression.prepareKeyAccessForStreamFilter(newLeft, newRight, newLeft, context.getVertexKeyMapping());
            }
            if (rightType == ValueType.VERTEX) {
                newRight =
                        UntypedCompareExpression.prepareKeyAccessForStreamFilter(newLeft, newRight, newRight, context.getVertexKeyMapping());
            }
        } else {
            // only check for mixed type matching when not filtering streams
            if (leftType != rightType) {
                // one side is of VERTEX type and IdNode
                if (leftType == ValueType.VERTEX) {
                    newRight = replaceIdNodeWithInternalIdConstant(newLeft, newRight);
                } else if (rightType == ValueType.VERTEX) {
                    newLeft = replaceIdNodeWithInternalIdConstant(newRight, newLeft);
                } else {
                    // should have compared complex types with string and failed before
                }
            }
        }
        // The factory builds the concrete compare node from the possibly rewritten sides and the
        // original operator.
        return Either.left(UntypedCompareExpression.createCompareExpression(newLeft, node.getOperator(), newRight));
    }

    /**
     * The vertex side must be a RefNode, because only a ref gives the slot or table set whose key
     * mapping converts the other side. A vertex-valued property is rejected.
     */
    private LeafNode replaceIdNodeWithInternalIdConstant(LeafNode vertexRef, LeafNode newRight) {
        if (!(vertexRef instanceof RefNode)) {
            throw new UnsupportedOperationException("Can not access IDs of vertices from properties");
        }
        // if there is no VERTEX ref node on the other side
        // there might be a possibility to access the vertices of the graph via an edge
        // would give a ref node iterating over the vertices of the graph
        RefNode refNode = (RefNode) vertexRef;
        if (context.getGlobalizedAccesses()) {
            newRight = replaceIdNodeWithGlobalizedInternalIdConstants(vertexRef, newRight, refNode);
        } else {
            newRight = replaceIdNodeWithLocalizedInternalIdConstant(vertexRef, newRight, refNode);
        }
        return newRight;
    }

    private LeafNode replaceIdNodeWithLocalizedInternalIdConstant(LeafNode newLeft, LeafNode newRight,
            RefNode refNode) {
        // Localized conversion uses the key mapping of the single table behind the ref's slot.
        int tableSlot = refNode.getIndex();
        int tableIndex = context.getTableIndexAtSlot(EntityType.VERTEX, tableSlot);
        newRight = UntypedCompareExpression.checkNodeMappingAndUpdate(newLeft, newRight, newRight,
                context.getVertexKeyMapping(tableIndex));
        return newRight;
    }

    private LeafNode replaceIdNodeWithGlobalizedInternalIdConstants(LeafNode newLeft, LeafNode newRight,
            RefNode refNode) {
        // Globalized conversion produces one constant per vertex table. Their types are folded by
        // getCommonTypeOrFail: if table 0 yields type A and table 1 yields A, the result is A, but
        // a B from table 1 throws FilterTypeCheckingException.
        int numTables = context.getNumTables(EntityType.VERTEX);
        ConstantNode[] newConstantArray = new ConstantNode[numTables];
        ValueType newValueType = null;
        for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
            newConstantArray[tableIndex] = UntypedCompareExpression.checkNodeMappingAndUpdate(newLeft, newRight,
                    newRight, context.getVertexKeyMapping(tableIndex));
            newValueType = getCommonTypeOrFail(newValueType, newConstantArray[tableIndex].getType());
        }
        // If the ref is always null, the result is always null and not never null, whatever the
        // constants hold. Otherwise both flags come from allNull and anyNull over the per-table
        // constants.
        boolean newAlwaysNull = refNode.isAlwaysNull() || AbstractFilterNode.allNull(newConstantArray);
        boolean newNeverNull = !refNode.isAlwaysNull() && !AbstractFilterNode.anyNull(newConstantArray);
        newRight = new GlobalConstantNode(refNode, newConstantArray, newValueType, newAlwaysNull, newNeverNull);
        return newRight;
    }

    @Override
    public Either<PropertyNode, BothAnyBranches> visit(UntypedPropertyNode node, RefNode refNode) {
        String newPropertyName = node.getName();
        // Resolution of the property's typed read, given the context and the ref, is left to
        // UntypedPropertyNode.
        return Either.left(UntypedPropertyNode.createTypedRead(newPropertyName, context, refNode));
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(VertexLabelsAccess node) {
        RefNode refNode = node.getRefNode();
        // Globalized mode casts each table's label property to GmStringSetProperty, since the
        // global node stores that element type. Localized mode keeps the GmSetProperty<String> as
        // returned.
        if (context.getGlobalizedAccesses()) {
            int numTables = context.getNumTables(EntityType.VERTEX);
            GmStringSetProperty[] newVertexLabelsArray = collectInAllTables(new GmStringSetProperty[numTables],
                    tableIndex -> (GmStringSetProperty) context.getVertexLabels(tableIndex), numTables);
            boolean newAlwaysNull = refNode.isAlwaysNull() || AbstractFilterNode.allNull(newVertexLabelsArray);
            boolean newNeverNull = !refNode.isAlwaysNull() && !AbstractFilterNode.anyNull(newVertexLabelsArray);
            return Either.left(new GlobalVertexLabelsAccess(refNode,
                    newVertexLabelsArray, newAlwaysNull, newNeverNull));
        } else {
            int tableSlot = refNode.getIndex();
            int tableIndex = context.getTableIndexAtSlot(EntityType.VERTEX, tableSlot);
            GmSetProperty<String> newVertexLabels = context.getVertexLabels(tableIndex);
            // For a ref that is not always null and a table with no labels, newVertexLabels is
            // null, which gives alwaysNull true and neverNull false.
            boolean newAlwaysNull = refNode.isAlwaysNull() || newVertexLabels == null;
            boolean newNeverNull = !refNode.isAlwaysNull() && newVertexLabels != null;
            return Either.left(new VertexLabelsAccess(refNode, newVertexLabels, newAlwaysNull, newNeverNull));
        }
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(EdgeLabelAccess node) {
        RefNode refNode = node.getRefNode();
        // Same scheme as vertex labels over edge tables. context::getEdgeLabel serves directly as
        // the per-table extractor because it already returns GmStringProperty.
        if (context.getGlobalizedAccesses()) {
            int numTables = context.getNumTables(EntityType.EDGE);
            GmStringProperty[] newEdgeLabelArray = collectInAllTables(new GmStringProperty[numTables],
                    context::getEdgeLabel, numTables);
            boolean newAlwaysNull = refNode.isAlwaysNull() || AbstractFilterNode.allNull(newEdgeLabelArray);
            boolean newNeverNull = !refNode.isAlwaysNull() && !AbstractFilterNode.anyNull(newEdgeLabelArray);
            return Either.left(new GlobalEdgeLabelAccess(refNode, newEdgeLabelArray, newAlwaysNull, newNeverNull));
        } else {
            int tableSlot = refNode.getIndex();
            int tableIndex = context.getTableIndexAtSlot(EntityType.EDGE, tableSlot);
            GmStringProperty newEdgeLabel = context.getEdgeLabel(tableIndex);
            boolean newAlwaysNull = refNode.isAlwaysNull() || newEdgeLabel == null;
            boolean newNeverNull = !refNode.isAlwaysNull() && newEdgeLabel != null;
            return Either.left(new EdgeLabelAccess(refNode, newEdgeLabel, newAlwaysNull, newNeverNull));
        }
    }

    @Override
    public Either<BooleanTerm, BothAnyBranches> visit(EntityHasLabel node) {
        RefNode refNode = node.getRefNode();
        // The ref's singleton ref type decides whether vertex labels or edge labels are bound.
        // Only one of the two label holders is filled and the other stays null; any other entity
        // type throws FILTER_UNSUPPORTED_REF_TYPE.
        RefType refType = refNode.getSingletonRefType();
        EntityType entityType = refType.toEntityType();
        if (context.getGlobalizedAccesses()) {
            GmStringSetProperty[] newVertexLabelsArray = null;
            GmStringProperty[] newEdgeLabelArray = null;
            boolean anyAssociatedLabelsMissing;
            boolean allAssociatedLabelsMissing;
            switch(entityType) {
                case VERTEX:
                    int numTables = context.getNumTables(EntityType.VERTEX);
                    newVertexLabelsArray = collectInAllTables(new GmStringSetProperty[numTables],
                            tableIndex -> (GmStringSetProperty) context.getVertexLabels(tableIndex), numTables);
                    anyAssociatedLabelsMissing = AbstractFilterNode.anyNull(newVertexLabelsArray);
                    allAssociatedLabelsMissing = AbstractFilterNode.allNull(newVertexLabelsArray);
                    break;
                case EDGE:
                    // numTables is declared in the VERTEX case. Switch cases share one scope, so
                    // the EDGE case assigns that same variable even when the VERTEX case did not
                    // run.
                    numTables = context.getNumTables(EntityType.EDGE);
                    newEdgeLabelArray = collectInAllTables(new GmStringProperty[numTables],
                            context::getEdgeLabel, numTables);
                    anyAssociatedLabelsMissing = AbstractFilterNode.anyNull(newEdgeLabelArray);
                    allAssociatedLabelsMissing = AbstractFilterNode.allNull(newEdgeLabelArray);
                    break;
                default:
                    throw new UnsupportedOperationException(
                            ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",refType));
            }
            // Always null if the ref is always null or every table lacks labels. Never null only
            // if the ref is not always null and no table lacks labels.
            boolean newAlwaysNull = refNode.isAlwaysNull() || allAssociatedLabelsMissing;
            boolean newNeverNull = !refNode.isAlwaysNull() && !anyAssociatedLabelsMissing;
            return Either.left(new GlobalEntityHasLabel(refNode, node.getLabel(),
                    newVertexLabelsArray, newEdgeLabelArray, newAlwaysNull, newNeverNull));
        } else {
            int tableSlot = refNode.getIndex();
            // The table index is resolved once for the ref's entity type, before the switch picks
            // which label property to read from that table.
            int tableIndex = context.getTableIndexAtSlot(refType.toEntityType(), tableSlot);
            GmSetProperty<String> newVertexLabels = null;
            GmStringProperty newEdgeLabel = null;
            boolean associatedLabelsMissing;
            switch(entityType) {
                case VERTEX:
                    newVertexLabels = context.getVertexLabels(tableIndex);
                    associatedLabelsMissing = newVertexLabels == null;
                    break;
                case EDGE:
                    newEdgeLabel = context.getEdgeLabel(tableIndex);
                    associatedLabelsMissing = newEdgeLabel == null;
                    break;

                default:
                    throw new UnsupportedOperationException(
                            ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",refType));
            }
            boolean newAlwaysNull = refNode.isAlwaysNull() || associatedLabelsMissing;
            // In this branch never-null takes the ref's own neverNull flag and requires the
            // table's labels to be present. A ref that is neither always nor never null therefore
            // stays not-never-null.
            boolean newNeverNull = refNode.isNeverNull() && !associatedLabelsMissing;
            return Either.left(new EntityHasLabel(refNode, node.getLabel(),
                    newVertexLabels, newEdgeLabel, newAlwaysNull, newNeverNull));
        }
    }

    /**
     * Gathers one key mapping per table of the ref's entity type. Every present mapping must
     * report the same IdType; newIdType stays null only if no table has a mapping.
     */
    private Either<LeafNode, BothAnyBranches> createGlobalizedKeyAccessNode(KeyAccessNode node,
            RefNode refNode, RefType refType) {
        EntityType entityType = refType.toEntityType();
        VertexKeyMapping[] newVertexKeyArray = null;
        EdgeKeyMapping[] newEdgeKeyArray = null;
        IdType newIdType = null;
        boolean anyAssociatedKeysMissing;
        boolean allAssociatedKeysMissing;
        switch(entityType) {
            case VERTEX:
                int numTables = context.getNumTables(EntityType.VERTEX);
                newVertexKeyArray = new VertexKeyMapping[numTables];
                for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
                    newVertexKeyArray[tableIndex] = context.getVertexKeyMapping(tableIndex);
                    // A table without a key mapping adds no id type; the missing-key flags below
                    // account for it.
                    if (newVertexKeyArray[tableIndex] != null) {
                        newIdType = getCommonIdTypeOrFail(newIdType, newVertexKeyArray[tableIndex].getType());
                    }
                }
                anyAssociatedKeysMissing = AbstractFilterNode.anyNull(newVertexKeyArray);
                allAssociatedKeysMissing = AbstractFilterNode.allNull(newVertexKeyArray);
                break;
            case EDGE:
                // numTables here is the variable declared in the VERTEX case of the same switch.
                numTables = context.getNumTables(EntityType.EDGE);
                newEdgeKeyArray = new EdgeKeyMapping[numTables];
                for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
                    newEdgeKeyArray[tableIndex] = context.getEdgeKeyMapping(tableIndex);
                    if (newEdgeKeyArray[tableIndex] != null) {
                        newIdType = getCommonIdTypeOrFail(newIdType, newEdgeKeyArray[tableIndex].getType());
                    }
                }
                // anyNull and allNull over the mapping array feed the null flags below. A table
                // without a mapping adds no id type, but it can make the node not never-null.
                anyAssociatedKeysMissing = AbstractFilterNode.anyNull(newEdgeKeyArray);
                allAssociatedKeysMissing = AbstractFilterNode.allNull(newEdgeKeyArray);
                break;
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",refType));
        }
        // If the ref is always null, the node is always null and not never null, independent of
        // the key mappings.
        boolean newAlwaysNull = refNode.isAlwaysNull() || allAssociatedKeysMissing;
        boolean newNeverNull = !refNode.isAlwaysNull() && !anyAssociatedKeysMissing;
        return Either.left(new GlobalKeyAccessNode(refNode, newVertexKeyArray,
                newEdgeKeyArray, newIdType, newAlwaysNull, newNeverNull));
    }

    private Either<LeafNode, BothAnyBranches> createLocalizedKeyAccessNode(KeyAccessNode node,
            RefNode refNode,  RefType refType) {
        EntityType entityType = refType.toEntityType();
        int tableSlot = refNode.getIndex();
        // As in the other localized visits, the ref's slot is mapped to a table index of the ref's
        // entity type before the key mapping is fetched.
        int tableIndex = context.getTableIndexAtSlot(refType.toEntityType(), tableSlot);

        VertexKeyMapping newVertexKeyMapping = null;
        EdgeKeyMapping newEdgeKeyMapping = null;
        IdType newIdType;
        boolean associatedKeysMissing;
        switch(entityType) {
            case VERTEX:
                newVertexKeyMapping = context.getVertexKeyMapping(tableIndex);
                // A missing key mapping leaves the id type null and yields an always-null node.
                newIdType = newVertexKeyMapping == null ? null : newVertexKeyMapping.getType();
                associatedKeysMissing = newVertexKeyMapping == null;
                break;
            case EDGE:
                newEdgeKeyMapping = context.getEdgeKeyMapping(tableIndex);
                newIdType = newEdgeKeyMapping == null ? null : newEdgeKeyMapping.getType();
                associatedKeysMissing = newEdgeKeyMapping == null;
                break;
            default:
                throw new UnsupportedOperationException(
                        ErrorMessages.getMessage("FILTER_UNSUPPORTED_REF_TYPE",refType));
        }
        boolean newAlwaysNull = refNode.isAlwaysNull() || associatedKeysMissing;
        // Never null requires the ref's own neverNull flag and a key mapping present for the bound
        // table.
        boolean newNeverNull = refNode.isNeverNull() && !associatedKeysMissing;
        return Either.left(new KeyAccessNode(refNode,
                newVertexKeyMapping, newEdgeKeyMapping, newIdType, newAlwaysNull, newNeverNull));
    }

    @Override
    public Either<LeafNode, BothAnyBranches> visit(KeyAccessNode node) {
        RefNode refNode = node.getRefNode();
        // The singleton ref type decides below whether vertex or edge key mappings are bound.
        RefType refType = refNode.getSingletonRefType();
        if (context.getGlobalizedAccesses()) {
            return createGlobalizedKeyAccessNode(node, refNode, refType);
        } else {
            return createLocalizedKeyAccessNode(node, refNode, refType);
        }
    }

    /**
     * Fills indices 0 to numTables-1 of the given array in place and returns the same array. The
     * caller sizes the array to numTables, so each slot holds the extractor's result for that
     * table index.
     */
    private<T> T[] collectInAllTables(T[] array, Int2ObjectFunction<T> tableObjectExtractor,
            int numTables) {
        for (int tableIndex = 0; tableIndex < numTables; tableIndex++) {
            array[tableIndex] = tableObjectExtractor.apply(tableIndex);
        }
        return array;
    }

    /**
     * Folds per-table types into one: a null accumulator adopts the next type, and any later type
     * must be the identical value. For [A, A] the result is A. For [null-accumulator, A] it is A.
     * For [A, B], or [A, null], it throws with both types.
     */
    private ValueType getCommonTypeOrFail(ValueType newType, ValueType otherType) {
        if (newType == null) {
            newType = otherType;
        } else if (newType != otherType) {
            throw new FilterTypeCheckingException(newType, otherType);
        }
        return newType;
    }

    /**
     * Same fold for key id types. On a mismatch, both IdTypes are turned into ValueTypes through
     * their property types so the exception reports them the same way as getCommonTypeOrFail does.
     */
    private IdType getCommonIdTypeOrFail(IdType newIdType, IdType otherType) {
        if (newIdType == null) {
            newIdType = otherType;
        } else if (newIdType != otherType) {
            throw new FilterTypeCheckingException(
                    ValueType.fromPropertyType(IdType.toPropertyType(newIdType)),
                    ValueType.fromPropertyType(IdType.toPropertyType(otherType)));
        }
        return newIdType;
    }
}
