/*
 * Represents reading a property off a referenced graph element inside a filter expression, pairing
 * a RefNode that picks the element with a PropertyNode that names the property. Every evaluate
 * method and unsureMatches forward to the property node with the ref and the context, so the
 * actual lookup lives in PropertyNode. The constructor makes this node the parent of both
 * children. acceptModifier lets a modifying visitor rewrite the ref first and then the property,
 * and rebuilds the access with null flags taken from the new property.
 */
package oracle.pgx.filter.nodes;

import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Set;
import java.util.stream.Stream;

import oracle.pgql.lang.spatial.Point2D;
import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;

/**
 * A {@link PropertyAccess expression containing a property access} and expressing for instance {@code n.name} or
 * {@code e.target.name}, that is, a {@link RefNode} ({@code n} or {@code e.target}) linked together with a
 * {@link PropertyNode} ({@code name}) by a point.
 */
public final class PropertyAccess extends AbstractLeafNode implements BooleanTerm, RefOperatorFilterNode {

	/**
	 * Selects the element whose property is read, and is also the source of getRefType and
	 * getSingletonRefType.
	 */
	private final RefNode ref;

	/**
	 * Supplies the value type and performs the lookup for every evaluate call.
	 */
	private final PropertyNode property;

	public PropertyAccess(RefNode ref, PropertyNode property) {
		this(ref, property,false, false);
	}
	public PropertyAccess(RefNode ref, PropertyNode property,boolean alwaysNull, boolean neverNull) {
		super(alwaysNull, neverNull);
		this.ref = ref;
		this.property = property;
		// Both children are attached to this access as their parent, so a RefNode or PropertyNode
		// passed in here is tied to this node.
		this.ref.setParent(this);
		this.property.setParent(this);
	}

	@Override
	public String toString() {
		// Renders as the ref and the property joined by a dot, for example n.name.
		return ref + "." + property;
	}

	@Override
	public FilterNodeType getNodeType() {
		return FilterNodeType.PROPERTY_ACCESS;
	}

	@Override
	public ValueType getType() {
		// The access has whatever type the property declares, whatever the ref is.
		return property.getType();
	}

	@Override
	public PropertyAccess clone() {
		// Both children are cloned so the copy does not share them, and the copy uses the
		// two-argument constructor, so its null flags start false.
		return new PropertyAccess(ref.clone(), property.clone());
	}

	@Override
	public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
		// The ref is rewritten first. The lambda tells tryModify how to rebuild this access, with
		// this node's tags, around a replacement ref while keeping the current property.
		return tryModify(visitor, ref, branchRef -> copyTagsInto(new PropertyAccess((RefNode) branchRef, property)))
				.flatMapLeft(l -> { RefNode newRef = (RefNode) l;
					// Only a single rewritten node reaches this lambda, and it must still be a REF
					// node because the casts and constructor that follow require a RefNode.
					assertSameNodeType(newRef, FilterNodeType.REF);
					// The property is rewritten against the new ref rather than the old one, so
					// the visitor sees the updated element reference.
					return tryModifyWithRefNode(visitor, property, newRef, branchProperty -> new PropertyAccess(newRef, (PropertyNode) branchProperty))
							.flatMapLeft(r -> { PropertyNode newProperty = (PropertyNode) r;
								assertSameNodeType(newProperty, FilterNodeType.PROPERTY);
								// The null flags come from the rewritten property, not from this
								// node, so a property the visitor marked always-null or never-null
								// passes that to the rebuilt access.
								boolean newAlwaysNull = newProperty.isAlwaysNull();
								boolean newNeverNull = newProperty.isNeverNull();
								// Tags are copied onto the final node before the visitor visits
								// it, so the rebuilt access keeps this node's tags.
								return visitor.visit(copyTagsInto(new PropertyAccess(newRef, newProperty,newAlwaysNull , newNeverNull))); }); });
	}

	@Override
	public final String evaluateNullableString(EvaluationContext context) {
		// For nullable reads, the property node resolves the value on the element chosen by ref in
		// this context, and any null it returns passes straight through.
		return property.evaluateNullableString(ref, context);
	}

	@Override
	public final Set<String> evaluateNullableStringSet(EvaluationContext context) {
		return property.evaluateNullableStringSet(ref, context);
	}

	@Override
	public final Boolean evaluateNullableBoolean(EvaluationContext context) {
		return property.evaluateNullableBoolean(ref, context);
	}

	@Override
	public final Integer evaluateNullableInt(EvaluationContext context) {
		return property.evaluateNullableInt(ref, context);
	}

	@Override
	public final Long evaluateNullableLong(EvaluationContext context) {
		return property.evaluateNullableLong(ref, context);
	}

	@Override
	public final Float evaluateNullableFloat(EvaluationContext context) {
		return property.evaluateNullableFloat(ref, context);
	}

	@Override
	public final Double evaluateNullableDouble(EvaluationContext context) {
		return property.evaluateNullableDouble(ref, context);
	}

	@Override
	public final Integer evaluateNullableNode(EvaluationContext context) {
		return property.evaluateNullableNode(ref, context);
	}

	@Override
	public final Long evaluateNullableEdge(EvaluationContext context) {
		return property.evaluateNullableEdge(ref, context);
	}

	@Override
	public final Long evaluateNullableDate(EvaluationContext context) {
		return property.evaluateNullableDate(ref, context);
	}

	@Override
	public final Integer evaluateNullableLocalDate(EvaluationContext context) {
		return property.evaluateNullableLocalDate(ref, context);
	}

	@Override
	public final Integer evaluateNullableTime(EvaluationContext context) {
		return property.evaluateNullableTime(ref, context);
	}

	@Override
	public final Long evaluateNullableTimestamp(EvaluationContext context) {
		return property.evaluateNullableTimestamp(ref, context);
	}

	@Override
	public final OffsetTime evaluateNullableTimeWithTimezone(EvaluationContext context) {
		return property.evaluateNullableTimeWithTimezone(ref, context);
	}

	@Override
	public final OffsetDateTime evaluateNullableTimestampWithTimezone(EvaluationContext context) {
		return property.evaluateNullableTimestampWithTimezone(ref, context);
	}

	@Override
	public final Point2D evaluateNullablePoint2D(EvaluationContext context) {
		return property.evaluateNullablePoint2D(ref, context);
	}

	@Override
	public final boolean evaluateBoolean(EvaluationContext context) {
		// Non-nullable reads delegate the same way, so the property node decides what happens when
		// a value is missing.
		return property.evaluateBoolean(ref, context);
	}

	@Override
	public final String evaluateString(EvaluationContext context) {
		return property.evaluateString(ref, context);
	}

	@Override
	public final Set<String> evaluateStringSet(EvaluationContext context) {
		return property.evaluateStringSet(ref, context);
	}

	@Override
	public final int evaluateInt(EvaluationContext context) {
		return property.evaluateInt(ref, context);
	}

	@Override
	public final long evaluateLong(EvaluationContext context) {
		return property.evaluateLong(ref, context);
	}

	@Override
	public final float evaluateFloat(EvaluationContext context) {
		return property.evaluateFloat(ref, context);
	}

	@Override
	public final double evaluateDouble(EvaluationContext context) {
		return property.evaluateDouble(ref, context);
	}

	@Override
	public final int evaluateNode(EvaluationContext context) {
		return property.evaluateNode(ref, context);
	}

	@Override
	public final int evaluateTableId(EvaluationContext context) {
		return property.evaluateTableId(ref, context);
	}

	@Override
	public final long evaluateEdge(EvaluationContext context) {
		return property.evaluateEdge(ref, context);
	}

	@Override
	public final long evaluateDate(EvaluationContext context) {
		return property.evaluateDate(ref, context);
	}

	@Override
	public final int evaluateLocalDate(EvaluationContext context) {
		return property.evaluateLocalDate(ref, context);
	}

	@Override
	public final int evaluateTime(EvaluationContext context) {
		return property.evaluateTime(ref, context);
	}

	@Override
	public final long evaluateTimestamp(EvaluationContext context) {
		return property.evaluateTimestamp(ref, context);
	}

	@Override
	public OffsetTime evaluateTimeWithTimezone(EvaluationContext context) {
		return property.evaluateTimeWithTimezone(ref, context);
	}

	@Override
	public OffsetDateTime evaluateTimestampWithTimezone(EvaluationContext context) {
		return property.evaluateTimestampWithTimezone(ref, context);
	}

	@Override
	public Point2D evaluatePoint2D(EvaluationContext context) {
		return property.evaluatePoint2D(ref, context);
	}

	@Override
	public final boolean unsureMatches(EvaluationContext context) {
		// Match checking is delegated like the evaluations, using the same ref.
		return property.unsureMatches(ref, context);
	}

	@Override
	public String dumpTree(String indent) {
		// With an empty indent the output is PropertyAccess[, then the ref tree indented one tab,
		// then a line holding a tab and a dot, then the property tree indented one tab, then ].
		String result = indent + "PropertyAccess[\n";
		result += ref.dumpTree(indent + "\t");
		result += "\n" + indent + "\t.\n";
		result += property.dumpTree(indent + "\t");
		return result + "\n" + indent + "]";
	}

	public PropertyNode getProperty() {
		return property;
	}

	@Override
	public Set<RefType> getRefType() {
		return ref.getRefType();
	}

	@Override
	public RefNode getRefNode() {
		return ref;
	}

	@Override
	public void accept(FilterNodeVisitor visitor) {
		// Plain visitors see only this node here; this call does not pass them on to the ref or
		// the property.
		visitor.visit(this);
	}

	@Override
	public RefType getSingletonRefType() {
		return ref.getSingletonRefType();
	}

	@Override
	public Stream<FilterNode> getChildren() {
		// Children are listed ref first, then property, matching their order in the text.
		return Stream.of(ref, property);
	}

}
