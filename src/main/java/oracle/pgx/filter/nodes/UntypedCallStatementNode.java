/*
 * A call to a user-defined function, named by an optional namespace and a function name, whose
 * result type is not yet known. isSignatureCompatibleUdf checks whether a candidate Udf can take
 * the current arguments, by count and by type. acceptModifier rebuilds the call from the arguments
 * returned by acceptModifierInternal and passes it, with tags copied, to the visitor.
 */
package oracle.pgx.filter.nodes;

import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.runtime.udf.Udf;
import oracle.pgx.runtime.udf.UdfEvaluationContext;
import oracle.pgx.udf.UdfSchema;

public class UntypedCallStatementNode extends CallStatementNode {

    private final String namespace;
    private final String functionName;

    public UntypedCallStatementNode(String functionName, List<LeafNode> arguments, UdfEvaluationContext udfEvaluationContext) {
        // Without a package the namespace is null.
        this(null, functionName, arguments, udfEvaluationContext);
    }

    public UntypedCallStatementNode(String packageName, String functionName, List<LeafNode> arguments, UdfEvaluationContext udfEvaluationContext) {
        super(arguments, udfEvaluationContext);
        this.namespace = packageName;
        this.functionName = functionName;
    }

    public String getNamespace() {
        return namespace;
    }

    @Override
    public String getFunctionName() {
        return functionName;
    }

    public boolean isSignatureCompatibleUdf(Udf udf) {
        // The count check comes first, so the argument iterator below cannot run out. A UDF with
        // two arguments checked against a call with three returns false at once.
        if (udf.getArguments().size() != getArguments().size()) {
            return false;
        }

        Iterator<LeafNode> nodeArguments = getArguments().iterator();
        for (UdfSchema.Argument udfArgument : udf.getArguments()) {
            assert nodeArguments.hasNext();
            // Converts the UDF's declared property type to a ValueType so it can be compared with
            // the argument node's type.
            ValueType udfType = ValueType.fromPropertyType(udfArgument.getType());
            ValueType argumentType = nodeArguments.next().getType();
            // An argument matches when its type equals the declared one or isImplicitCastAllowed
            // accepts the conversion. The first mismatch returns false.
            if (!Objects.equals(argumentType, udfType) && !isImplicitCastAllowed(argumentType, udfType)) {
                return false;
            }
        }
        return true;
    }

    @Override
    public ValueType getType() {
        // Because this throws, an argument that is itself an UntypedCallStatementNode makes
        // isSignatureCompatibleUdf throw instead of returning false.
        throw new UnsupportedOperationException("type of UntypedCallStatementNode is unknown");
    }

    @Override
    public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
        return visitor.visit(copyTagsInto(new UntypedCallStatementNode(namespace, functionName, acceptModifierInternal(visitor), getUdfEvaluationContext())));
    }

    @Override
    public AbstractLeafNode clone() {
        // Arguments come from cloneArguments. Namespace, name and evaluation context are shared,
        // and tags are not copied.
        return new UntypedCallStatementNode(namespace, functionName, cloneArguments(), getUdfEvaluationContext());
    }
}
