/*
 * Defines a query's expression tree as nested types under one interface, each node reporting its
 * kind through getExpType. Many nodes inherit equals, hashCode and toString from a few abstract
 * bases (unary, binary, constant, aggregation) that combine the node's class or kind with its
 * operands. Subclasses mostly add just a kind; those with extra data, such as a cast target, an
 * extract field or a DISTINCT flag, extend the base equality and hash with it. Consumers such as
 * PgqlUtils dispatch on getExpType and on the unary and binary shapes to walk the tree.
 */
package oracle.pgql.lang.ir;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.OffsetDateTime;
import java.time.OffsetTime;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * An expression of a query. Expressions are plain values: equal when their type and parts are equal.
 */
public interface QueryExpression {

    /**
     * The node kinds; each concrete class returns one fixed value, and several bases mix it into
     * hashCode so that nodes of different kinds with equal operands tend to hash apart.
     */
    enum ExpressionType {
        // arithmetic
        ADD, SUB, MUL, DIV, MOD, UMIN,
        // logical
        AND, OR, NOT,
        // relational
        EQUAL, NOT_EQUAL, GREATER, GREATER_EQUAL, LESS, LESS_EQUAL,
        // literals
        INTEGER, DECIMAL, BOOLEAN, STRING, DATE, TIME, TIMESTAMP, TIME_WITH_TIMEZONE, TIMESTAMP_WITH_TIMEZONE,
        /**
         * These three name non-literal leaves: a bind value, a property read and a plain variable
         * reference.
         */
        BIND_VARIABLE, PROP_ACCESS, VARREF,
        // aggregations
        AGGR_COUNT, AGGR_MIN, AGGR_MAX, AGGR_AVG, AGGR_SUM, AGGR_ARRAY_AGG,
        /**
         * IN_EXPRESSION is the whole predicate and IN_VALUE_LIST its literal right-hand list, so
         * one IN query yields two nodes of different kinds.
         */
        CAST, FUNCTION_CALL, EXISTS, SCALAR_SUBQUERY, EXTRACT_EXPRESSION, IN_EXPRESSION, IN_VALUE_LIST, IS_NULL,
        STAR
    }

    /**
     * Callers switch on this instead of testing classes; the unary, binary and constant bases also
     * feed it into hashCode.
     */
    ExpressionType getExpType();

    /**
     * An expression with one operand.
     */
    abstract class UnaryExpression implements QueryExpression {

        /**
         * The single operand, which may be any expression, including another unary one, so chains
         * like NOT(NOT(x)) nest.
         */
        private final QueryExpression exp;

        protected UnaryExpression(QueryExpression exp) {
            this.exp = exp;
        }

        public QueryExpression getExp() {
            return exp;
        }

        @Override
        public boolean equals(Object o) {
            // Needs the exact same runtime class, so Not(x) never equals IsNull(x) although both
            // wrap x; Objects.equals lets a null operand compare without error.
            return o != null && getClass() == o.getClass() && Objects.equals(exp, ((UnaryExpression) o).exp);
        }

        @Override
        public int hashCode() {
            // Equal nodes share a class and therefore a kind, so mixing the kind in keeps hashCode
            // consistent with equals.
            return Objects.hash(getExpType(), exp);
        }

        @Override
        public String toString() {
            // Prints the kind name around the operand, e.g. Not of ConstBoolean true prints
            // NOT(true).
            return getExpType() + "(" + exp + ")";
        }
    }

    /**
     * An expression with two operands.
     */
    abstract class BinaryExpression implements QueryExpression {

        private final QueryExpression exp1;

        private final QueryExpression exp2;

        protected BinaryExpression(QueryExpression exp1, QueryExpression exp2) {
            this.exp1 = exp1;
            this.exp2 = exp2;
        }

        public QueryExpression getExp1() {
            return exp1;
        }

        public QueryExpression getExp2() {
            return exp2;
        }

        @Override
        public boolean equals(Object o) {
            // The exact class match keeps Add(a, b) apart from Sub(a, b), and operands compare
            // position by position, so Add(a, b) does not equal Add(b, a).
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            BinaryExpression other = (BinaryExpression) o;
            return Objects.equals(exp1, other.exp1) && Objects.equals(exp2, other.exp2);
        }

        @Override
        public int hashCode() {
            // Operand order feeds the hash as it does equality, so swapped operands usually hash
            // differently.
            return Objects.hash(getExpType(), exp1, exp2);
        }

        @Override
        public String toString() {
            // Fully parenthesized infix, e.g. Add(1, Mul(2, 3)) prints (1 ADD (2 MUL 3)), so
            // nesting is visible without precedence rules.
            return "(" + exp1 + " " + getExpType() + " " + exp2 + ")";
        }
    }

    /**
     * The interface has no methods and only groups the arithmetic node classes under one name.
     */
    interface ArithmeticExpression {

        class Add extends BinaryExpression {
            public Add(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.ADD;
            }
        }

        class Sub extends BinaryExpression {
            public Sub(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.SUB;
            }
        }

        class Mul extends BinaryExpression {
            public Mul(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.MUL;
            }
        }

        class Div extends BinaryExpression {
            public Div(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.DIV;
            }
        }

        /**
         * Both operands are kept exactly as given; like the other binary nodes it has only a kind
         * of its own.
         */
        class Mod extends BinaryExpression {
            public Mod(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.MOD;
            }
        }

        /**
         * Unary minus; the inherited toString prints it as UMIN(x).
         */
        class UMin extends UnaryExpression {
            public UMin(QueryExpression exp) {
                super(exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.UMIN;
            }
        }
    }

    /**
     * Groups the AND, OR and NOT node classes.
     */
    interface LogicalExpression {

        class And extends BinaryExpression {
            public And(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AND;
            }
        }

        class Or extends BinaryExpression {
            public Or(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.OR;
            }
        }

        /**
         * Wraps one operand as given, so double negation stays Not(Not(x)) and is not folded here.
         */
        class Not extends UnaryExpression {
            public Not(QueryExpression exp) {
                super(exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.NOT;
            }
        }
    }

    /**
     * Groups the six comparison nodes; each keeps its left operand in exp1 and its right operand
     * in exp2.
     */
    interface RelationalExpression {

        class Equal extends BinaryExpression {
            public Equal(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.EQUAL;
            }
        }

        class NotEqual extends BinaryExpression {
            public NotEqual(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.NOT_EQUAL;
            }
        }

        class Greater extends BinaryExpression {
            public Greater(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.GREATER;
            }
        }

        class GreaterEqual extends BinaryExpression {
            public GreaterEqual(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.GREATER_EQUAL;
            }
        }

        class Less extends BinaryExpression {
            public Less(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.LESS;
            }
        }

        class LessEqual extends BinaryExpression {
            public LessEqual(QueryExpression exp1, QueryExpression exp2) {
                super(exp1, exp2);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.LESS_EQUAL;
            }
        }
    }

    /**
     * A literal.
     */
    abstract class Constant<T> implements QueryExpression {

        /**
         * The literal, whose Java type is fixed by the subclass, e.g. Long for ConstInteger, boxed
         * from the primitive constructor argument.
         */
        private final T value;

        protected Constant(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // The exact class match keeps ConstInteger 1 apart from ConstDecimal 1.0; values then
            // compare with the boxed type's equals, so for decimals 0.0 and -0.0 differ while NaN
            // equals NaN.
            return o != null && getClass() == o.getClass() && Objects.equals(value, ((Constant<?>) o).value);
        }

        @Override
        public int hashCode() {
            // Kind plus value, consistent with equals because equal constants share a class and
            // therefore a kind.
            return Objects.hash(getExpType(), value);
        }

        @Override
        public String toString() {
            // Only strings are wrapped in single quotes: ConstString abc prints 'abc', while
            // ConstInteger 5 prints 5 and a null value prints null.
            return value instanceof String ? "'" + value + "'" : String.valueOf(value);
        }

        /**
         * Integers are held as long, so any 64-bit value fits.
         */
        public static class ConstInteger extends Constant<Long> {
            public ConstInteger(long value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.INTEGER;
            }
        }

        /**
         * Decimals are held as double.
         */
        public static class ConstDecimal extends Constant<Double> {
            public ConstDecimal(double value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.DECIMAL;
            }
        }

        public static class ConstBoolean extends Constant<Boolean> {
            public ConstBoolean(boolean value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.BOOLEAN;
            }
        }

        public static class ConstString extends Constant<String> {
            public ConstString(String value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.STRING;
            }
        }

        /**
         * Dates, times and timestamps without a zone use java.time Local types.
         */
        public static class ConstDate extends Constant<LocalDate> {
            public ConstDate(LocalDate value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.DATE;
            }
        }

        public static class ConstTime extends Constant<LocalTime> {
            public ConstTime(LocalTime value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.TIME;
            }
        }

        public static class ConstTimestamp extends Constant<LocalDateTime> {
            public ConstTimestamp(LocalDateTime value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.TIMESTAMP;
            }
        }

        /**
         * The zoned variants use java.time Offset types, which carry a fixed UTC offset.
         */
        public static class ConstTimeWithTimezone extends Constant<OffsetTime> {
            public ConstTimeWithTimezone(OffsetTime value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.TIME_WITH_TIMEZONE;
            }
        }

        public static class ConstTimestampWithTimezone extends Constant<OffsetDateTime> {
            public ConstTimestampWithTimezone(OffsetDateTime value) {
                super(value);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.TIMESTAMP_WITH_TIMEZONE;
            }
        }
    }

    /**
     * A bind variable '?'; its value is the bind value at the parameter index (counted from 1).
     */
    class BindVariable implements QueryExpression {

        private final int parameterIndex;

        public BindVariable(int parameterIndex) {
            this.parameterIndex = parameterIndex;
        }

        public int getParameterIndex() {
            return parameterIndex;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.BIND_VARIABLE;
        }

        @Override
        public boolean equals(Object o) {
            // Two bind variables are equal only when their indexes match, so marks at different
            // positions never compare equal.
            return o instanceof BindVariable && parameterIndex == ((BindVariable) o).parameterIndex;
        }

        @Override
        public int hashCode() {
            // The index itself serves as the hash, consistent with equals.
            return parameterIndex;
        }

        @Override
        public String toString() {
            // Prints the mark followed by the index, e.g. ?2.
            return "?" + parameterIndex;
        }
    }

    /**
     * A reference to a variable.
     */
    class VarRef implements QueryExpression {

        /**
         * Points at the variable object itself, so equality goes through that variable's own
         * equals.
         */
        private final QueryVariable variable;

        public VarRef(QueryVariable variable) {
            this.variable = variable;
        }

        public QueryVariable getVariable() {
            return variable;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.VARREF;
        }

        @Override
        public boolean equals(Object o) {
            // Uses instanceof rather than an exact class check, then compares only the referenced
            // variables.
            return o instanceof VarRef && Objects.equals(variable, ((VarRef) o).variable);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(variable);
        }

        @Override
        public String toString() {
            // String.valueOf prints null for a missing variable instead of throwing.
            return String.valueOf(variable);
        }
    }

    /**
     * A property of a vertex or an edge: variable.propertyName.
     */
    class PropertyAccess implements QueryExpression {

        /**
         * Together with propertyName, this fully decides equality and the hash.
         */
        private final QueryVariable variable;

        private final String propertyName;

        public PropertyAccess(QueryVariable variable, String propertyName) {
            this.variable = variable;
            this.propertyName = propertyName;
        }

        public QueryVariable getVariable() {
            return variable;
        }

        public String getPropertyName() {
            return propertyName;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.PROP_ACCESS;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof PropertyAccess)) {
                return false;
            }
            PropertyAccess other = (PropertyAccess) o;
            return Objects.equals(variable, other.variable) && Objects.equals(propertyName, other.propertyName);
        }

        @Override
        public int hashCode() {
            return Objects.hash(variable, propertyName);
        }

        @Override
        public String toString() {
            // Dot form: the variable's string, a dot, then the property name.
            return variable + "." + propertyName;
        }
    }

    /**
     * A call of a built-in function (no package name) or of a user-defined function.
     */
    class FunctionCall implements QueryExpression {

        /**
         * Null for built-in functions, as the two-argument constructor passes; a non-null value
         * names the function's package.
         */
        private final String packageName;

        private final String functionName;

        private final List<QueryExpression> args;

        public FunctionCall(String functionName, List<QueryExpression> args) {
            // Delegates with a null package, so built-in calls are marked by that null.
            this(null, functionName, args);
        }

        public FunctionCall(String packageName, String functionName, List<QueryExpression> args) {
            this.packageName = packageName;
            this.functionName = functionName;
            this.args = args;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getFunctionName() {
            return functionName;
        }

        public List<QueryExpression> getArgs() {
            return args;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.FUNCTION_CALL;
        }

        @Override
        public boolean equals(Object o) {
            if (!(o instanceof FunctionCall)) {
                return false;
            }
            FunctionCall other = (FunctionCall) o;
            // Argument lists compare element by element, in order, through List.equals; a null
            // package equals only another null package.
            return Objects.equals(packageName, other.packageName) && Objects.equals(functionName, other.functionName)
                    && Objects.equals(args, other.args);
        }

        @Override
        public int hashCode() {
            return Objects.hash(packageName, functionName, args);
        }

        @Override
        public String toString() {
            // Needs a non-null argument list; the argument strings are joined with a comma and a
            // space.
            String args = this.args.stream().map(String::valueOf).collect(Collectors.joining(", "));
            // Adds the package and a dot only when one is set, e.g. pkg.f(x, 1) versus f(x, 1).
            return (packageName == null ? "" : packageName + ".") + functionName + "(" + args + ")";
        }
    }

    /**
     * Groups the CAST and EXISTS node classes.
     */
    interface Function {

        /**
         * CAST(exp AS targetTypeName).
         */
        class Cast extends UnaryExpression {

            /**
             * The target type is kept as a plain string; the inherited toString prints only
             * CAST(x), without it.
             */
            private final String targetTypeName;

            public Cast(QueryExpression exp, String targetTypeName) {
                super(exp);
                this.targetTypeName = targetTypeName;
            }

            public String getTargetTypeName() {
                return targetTypeName;
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.CAST;
            }

            @Override
            public boolean equals(Object o) {
                // The base equality already ensures the same class before the cast to Cast runs;
                // the target must match too, so CAST(x AS INTEGER) and CAST(x AS STRING) differ.
                return super.equals(o) && Objects.equals(targetTypeName, ((Cast) o).targetTypeName);
            }

            @Override
            public int hashCode() {
                // Builds on the base hash, so equal casts hash alike.
                return Objects.hash(super.hashCode(), targetTypeName);
            }
        }

        /**
         * EXISTS (subquery): true when the subquery has a result row.
         */
        class Exists implements QueryExpression {

            /**
             * The whole inner query; PgqlUtils reads its pattern and clauses to find the variables
             * it uses.
             */
            private final GraphQuery query;

            public Exists(GraphQuery query) {
                this.query = query;
            }

            public GraphQuery getQuery() {
                return query;
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.EXISTS;
            }

            @Override
            public boolean equals(Object o) {
                // Compares inner queries with GraphQuery.equals, which GraphQuery does not
                // override, so two Exists nodes are equal only when they hold the same query
                // object.
                return o instanceof Exists && Objects.equals(query, ((Exists) o).query);
            }

            @Override
            public int hashCode() {
                // Kind plus the query's identity hash, which matches that identity-based equality.
                return Objects.hash(ExpressionType.EXISTS, query);
            }
        }
    }

    /**
     * A subquery that yields one value.
     */
    class ScalarSubquery implements QueryExpression {

        /**
         * The inner query whose single value this node stands for; PgqlUtils walks it the same way
         * as an EXISTS query.
         */
        private final GraphQuery query;

        public ScalarSubquery(GraphQuery query) {
            this.query = query;
        }

        public GraphQuery getQuery() {
            return query;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.SCALAR_SUBQUERY;
        }

        @Override
        public boolean equals(Object o) {
            // Identity comparison of the inner query, as in Exists; the instanceof test also keeps
            // it unequal to an Exists holding the same query.
            return o instanceof ScalarSubquery && Objects.equals(query, ((ScalarSubquery) o).query);
        }

        @Override
        public int hashCode() {
            return Objects.hash(ExpressionType.SCALAR_SUBQUERY, query);
        }
    }

    /**
     * EXTRACT(field FROM exp).
     */
    class ExtractExpression extends UnaryExpression {

        /**
         * The part of a date, time or timestamp that EXTRACT returns; the last two read the zone
         * offset.
         */
        public enum ExtractField {
            YEAR, MONTH, DAY, HOUR, MINUTE, SECOND, TIMEZONE_HOUR, TIMEZONE_MINUTE
        }

        private final ExtractField field;

        public ExtractExpression(ExtractField field, QueryExpression exp) {
            super(exp);
            this.field = field;
        }

        public ExtractField getField() {
            return field;
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.EXTRACT_EXPRESSION;
        }

        @Override
        public boolean equals(Object o) {
            // The base check ensures the class, then the field must match: EXTRACT(YEAR FROM d)
            // differs from EXTRACT(MONTH FROM d).
            return super.equals(o) && field == ((ExtractExpression) o).field;
        }

        @Override
        public int hashCode() {
            // The field is mixed into the base hash, so extracts of different fields from one
            // operand tend to hash apart.
            return Objects.hash(super.hashCode(), field);
        }
    }

    /**
     * exp IN (values) where the values are a literal list or a bind variable.
     */
    class InPredicate extends BinaryExpression {

        /**
         * Stores the tested expression as exp1 and the value list as exp2, so the inherited
         * equals, hash and toString treat IN as a binary node.
         */
        public InPredicate(QueryExpression exp, QueryExpression inValueList) {
            super(exp, inValueList);
        }

        /**
         * Named views of the two inherited operands, for readers who think in IN terms.
         */
        public QueryExpression getExp() {
            return getExp1();
        }

        public QueryExpression getInValueList() {
            return getExp2();
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.IN_EXPRESSION;
        }

        /**
         * A literal list of values of one type; the values are held as an array of that type
         * (long[], double[], boolean[], String[], LocalDate[], LocalTime[], LocalDateTime[]).
         */
        public static class InValueList implements QueryExpression {

            /**
             * The kind of each element, e.g. INTEGER; it tells a caller which typed getter matches
             * the array in values.
             */
            private final ExpressionType arrayElementType;

            /**
             * Held as Object because a primitive array such as long[] and an object array such as
             * String[] share no common array type.
             */
            private final Object values;

            public InValueList(ExpressionType arrayElementType, Object values) {
                this.arrayElementType = arrayElementType;
                this.values = values;
            }

            public ExpressionType getArrayElementType() {
                return arrayElementType;
            }

            /**
             * Each getter casts without consulting arrayElementType, so calling one that does not
             * match the stored array throws ClassCastException.
             */
            public long[] getIntegerValues() {
                return (long[]) values;
            }

            public double[] getDecimalValues() {
                return (double[]) values;
            }

            public boolean[] getBooleanValues() {
                return (boolean[]) values;
            }

            public String[] getStringValues() {
                return (String[]) values;
            }

            public LocalDate[] getDateValues() {
                return (LocalDate[]) values;
            }

            public LocalTime[] getTimeValues() {
                return (LocalTime[]) values;
            }

            public LocalDateTime[] getTimestampValues() {
                return (LocalDateTime[]) values;
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.IN_VALUE_LIST;
            }

            @Override
            public boolean equals(Object o) {
                // deepEquals compares arrays by content, primitive ones included, so two lists
                // with the same element kind and values are equal even when the arrays are
                // distinct objects.
                return o instanceof InValueList && arrayElementType == ((InValueList) o).arrayElementType
                        && Objects.deepEquals(values, ((InValueList) o).values);
            }

            @Override
            public int hashCode() {
                // Wrapping both in an Object[] lets deepHashCode hash the array by content,
                // matching deepEquals.
                return Arrays.deepHashCode(new Object[] { arrayElementType, values });
            }
        }
    }

    /**
     * exp IS NULL.
     */
    class IsNull extends UnaryExpression {

        public IsNull(QueryExpression exp) {
            super(exp);
        }

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.IS_NULL;
        }
    }

    /**
     * The '*' of COUNT(*).
     */
    class Star implements QueryExpression {

        @Override
        public ExpressionType getExpType() {
            return ExpressionType.STAR;
        }

        @Override
        public boolean equals(Object o) {
            // Any two Star nodes are equal and share one fixed hash, so all instances act as a
            // single value.
            return o instanceof Star;
        }

        @Override
        public int hashCode() {
            return ExpressionType.STAR.hashCode();
        }

        @Override
        public String toString() {
            return "*";
        }
    }

    /**
     * An aggregation over the rows of a group (or over the vertices and edges of a path).
     */
    interface Aggregation extends QueryExpression {

        /**
         * Base of the six aggregations: a unary node plus a DISTINCT flag, and also an
         * Aggregation, which is how PgqlUtils spots it by type.
         */
        abstract class AbstractAggregation extends UnaryExpression implements Aggregation {

            private final boolean distinct;

            protected AbstractAggregation(boolean distinct, QueryExpression exp) {
                super(exp);
                this.distinct = distinct;
            }

            public boolean hasDistinct() {
                return distinct;
            }

            @Override
            public boolean equals(Object o) {
                // After the base class check, COUNT(x) and COUNT(DISTINCT x) still differ by this
                // flag and compare unequal.
                return super.equals(o) && distinct == ((AbstractAggregation) o).distinct;
            }

            @Override
            public int hashCode() {
                return Objects.hash(super.hashCode(), distinct);
            }

            @Override
            public String toString() {
                // Puts DISTINCT inside the parentheses, e.g. AggrCount(true, Star) prints
                // AGGR_COUNT(DISTINCT *) and AggrCount(false, Star) prints AGGR_COUNT(*).
                return getExpType() + "(" + (distinct ? "DISTINCT " : "") + getExp() + ")";
            }
        }

        /**
         * COUNT(*) is built with a Star operand, so PgqlUtils.getVariables, walking into it, finds
         * no variable.
         */
        class AggrCount extends AbstractAggregation {
            public AggrCount(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_COUNT;
            }
        }

        class AggrMin extends AbstractAggregation {
            public AggrMin(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_MIN;
            }
        }

        class AggrMax extends AbstractAggregation {
            public AggrMax(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_MAX;
            }
        }

        class AggrAvg extends AbstractAggregation {
            public AggrAvg(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_AVG;
            }
        }

        class AggrSum extends AbstractAggregation {
            public AggrSum(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_SUM;
            }
        }

        class AggrArrayAgg extends AbstractAggregation {
            public AggrArrayAgg(boolean distinct, QueryExpression exp) {
                super(distinct, exp);
            }

            @Override
            public ExpressionType getExpType() {
                return ExpressionType.AGGR_ARRAY_AGG;
            }
        }
    }
}
