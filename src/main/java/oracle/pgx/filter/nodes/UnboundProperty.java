/*
 * Stands for a property referenced only by its name, with no value or type. Every typed unsure
 * evaluation returns null, evaluateBoolean and unsureMatches return false, and getType returns
 * null. The node takes part in both visitor schemes: it passes itself with a RefNode to a
 * modifying visitor and itself alone to a plain visitor. It prints as its quoted name.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

public final class UnboundProperty extends PropertyNode {

    /**
     * The node's only state; toString, getName, dumpTree and clone all read it.
     */
    protected final String propertyName;

    public UnboundProperty(String propertyName) {
        // Passes the same fixed flag pair, true then false, as the unbound comparison node does.
        super(true, false);
        this.propertyName = propertyName;
    }

    @Override
    public final Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor, RefNode refNode) {
        // Dispatches to the visitor overload that takes the property together with the supplied
        // RefNode. The result is either a replacement node or a BothAnyBranches value.
        return visitor.visit(this, refNode);
    }

    @Override
    public Boolean evaluateUnsureBoolean(EvaluationContext ctx) {
        // Each evaluateUnsure method returns null whatever caller and context it gets.
        return null;
    }

    @Override
    public String evaluateUnsureString(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Integer evaluateUnsureInt(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Long evaluateUnsureLong(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Float evaluateUnsureFloat(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Double evaluateUnsureDouble(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    Integer evaluateUnsureNode(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    Long evaluateUnsureEdge(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Long evaluateUnsureDate(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Integer evaluateUnsureLocalDate(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Integer evaluateUnsureTime(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public Long evaluateUnsureTimestamp(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public OffsetTime evaluateUnsureTimeWithTimezone(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public OffsetDateTime evaluateUnsureTimestampWithTimezone(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    Point2D evaluateUnsurePoint2D(RefNode caller, EvaluationContext ctx) {
        return null;
    }

    @Override
    public boolean evaluateBoolean(EvaluationContext ctx) {
        return false;
    }

    @Override
    public boolean unsureMatches(EvaluationContext ctx) {
        return false;
    }

    @Override
    public final UnboundProperty clone() {
        // The copy shares the same name string and copies no tags.
        return new UnboundProperty(propertyName);
    }

    @Override
    public final String toString() {
        // A property named age prints as 'age'.
        return "'" + propertyName + "'";
    }

    @Override
    public final String getName() {
        return propertyName;
    }

    @Override
    public final String dumpTree(String indent) {
        // With indent "\t" and name age, the result is a tab followed by UnboundProperty[age].
        return indent + "UnboundProperty" + "[" + getName() + "]";
    }

    @Override
    public final ValueType getType() {
        // Callers that read the type must cope with null.
        return null;
    }

    @Override
    public void accept(FilterNodeVisitor visitor) {
        visitor.visit(this);
    }
}
