/*
 * A boolean filter term that tests whether a regular expression occurs anywhere in the string
 * value of its leaf operand. The pattern is compiled once per node. Each thread reuses its own
 * Matcher through SafeThreadLocal and resets it for every value. A null string gives a null result
 * on the nullable path, and matches turns that into false.
 */
package oracle.pgx.filter.nodes;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.pgx.common.Either;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.common.util.SafeThreadLocal;
import oracle.pgx.config.Format;
import oracle.pgx.filter.evaluation.EvaluationContext;
import oracle.pgx.filter.evaluation.FilterNodeModifyingVisitor;
import oracle.pgx.filter.evaluation.FilterNodeVisitor;
import oracle.pgx.filter.evaluation.FilterTarget;

public class RegexCallNode extends MethodCallNode implements BooleanTerm, UnaryOperatorFilterNode {

  private final LeafNode leafNode;
  private final Pattern pattern;
  /**
   * Matcher objects are not safe for concurrent use, so each thread gets its own, first created on
   * an empty input.
   */
  private final SafeThreadLocal<Matcher> matcherThreadLocal;

  @Override
  public boolean isCompatibleWith(Format format, FilterTarget filterTarget) {
    // The format is ignored; only sub-graph-match targets accept this node.
    return filterTarget == FilterTarget.SUB_GRAPH_MATCH;
  }

  public RegexCallNode(LeafNode leafNode, String regex) {
    this(leafNode, regex, false, false);
  }

  public RegexCallNode(LeafNode leafNode, String regex, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.leafNode = leafNode;
    // An invalid regex throws PatternSyntaxException here, when the node is built.
    this.pattern = Pattern.compile(regex);
    this.leafNode.setParent(this);
    this.matcherThreadLocal = new SafeThreadLocal<Matcher>() {
      @Override
      protected Matcher initialValue() {
        return pattern.matcher("");
      }
    };
  }

  /**
   * Reuses an already compiled pattern; acceptModifier uses it to rebuild nodes without compiling
   * again.
   */
  public RegexCallNode(LeafNode leafNode, Pattern pattern, boolean alwaysNull, boolean neverNull) {
    super(alwaysNull, neverNull);
    this.leafNode = leafNode;
    this.pattern = pattern;
    this.leafNode.setParent(this);
    this.matcherThreadLocal = new SafeThreadLocal<Matcher>() {
      @Override
      protected Matcher initialValue() {
        return pattern.matcher("");
      }
    };
  }

  @Override
  public Either<? extends FilterNode, BothAnyBranches> acceptModifier(FilterNodeModifyingVisitor visitor) {
    // Branch leaves are wrapped with both null flags false. A replacement leaf must be of LEAF
    // node type, and its null flags carry over to the rebuilt node before the visitor sees it. In
    // both cases tags are copied onto the new node.
    return tryModify(visitor, leafNode, branchLeaf -> {
      return (RegexCallNode) copyTagsInto(new RegexCallNode((LeafNode) branchLeaf, pattern, false, false));
    }).flatMapLeft(l -> {
      LeafNode newLeafNode = (LeafNode) l;
      assertSameNodeType(newLeafNode, FilterNodeType.LEAF);
      return visitor
          .visit(copyTagsInto(new RegexCallNode(newLeafNode, pattern, newLeafNode.isAlwaysNull(), newLeafNode
              .isNeverNull())));
    });
  }

  @Override
  public ValueType getType() {
    return ValueType.BOOLEAN;
  }

  @Override
  public Set<RefType> getRefType() {
    return leafNode.getRefType();
  }

  public LeafNode getLeaf() {
    return leafNode;
  }

  @Override
  public String dumpTree(String indent) {
    String result = indent + "RegexCall[\n";
    result += leafNode.dumpTree(indent + "\t");
    result += "\n" + indent + "\tEXP\n";
    result += pattern.pattern();
    result += "\n" + indent + "]";
    return result;
  }

  @Override
  public String toString() {
    return "Regex(" + leafNode + ", " + pattern.pattern() + ")";
  }

  @Override
  public RegexCallNode clone() {
    // The clone compiles the pattern again from its text through the two-argument constructor, so
    // both null flags become false and no tags are copied.
    return new RegexCallNode(leafNode.clone(), pattern.pattern());
  }

  @Override
  public final Boolean evaluateNullableBoolean(EvaluationContext context) {
    // A null operand value, for example a missing property, makes the result null instead of
    // running the matcher.
    String val = leafNode.evaluateNullableString(context);
    if (val != null) {
      Matcher matcher = matcherThreadLocal.get();
      matcher.reset(val);
      // find looks for the pattern anywhere in the value, so the regex "b" on "abc" yields true,
      // whereas Matcher.matches would require the whole string to match.
      return matcher.find();
    }
    return null;
  }

  @Override
  public final boolean evaluateBoolean(EvaluationContext context) {
    // The non-nullable path passes the string straight to the matcher, without a null check.
    String val = leafNode.evaluateString(context);
    Matcher matcher = matcherThreadLocal.get();
    matcher.reset(val);
    return matcher.find();
  }

  @Override
  public final boolean matches(EvaluationContext context) {
    // A null result from the nullable evaluation counts as no match.
    return Boolean.TRUE.equals(evaluateNullableBoolean(context));
  }

  @Override
  public void accept(FilterNodeVisitor visitor) {
    visitor.visit(this);
  }

  @Override
  public FilterNodeType getNodeType() {
    return FilterNodeType.REGEX_CALL;
  }

  @Override
  public LeafNode getOperand() {
    return this.leafNode;
  }
}
