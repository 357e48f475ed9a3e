/*
 * Describes one user-defined function: its schema (namespace, name, return type and arguments),
 * the name to call inside its source, and the source that gives its language and executors. The
 * source function name falls back to the function name when none is set. Static helpers format
 * signatures as the name followed by comma-joined argument types in parentheses. They accept
 * either property types or runtime value types, so declared and called signatures print the same
 * way.
 */
package oracle.pgx.runtime.udf;

import java.util.List;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.types.internal.ValueType;
import oracle.pgx.config.UdfLanguage;
import oracle.pgx.udf.UdfSchema;

public class Udf {
    /**
     * A null namespace marks the default namespace.
     */
    static final String DEFAULT_NAMESPACE = null;

    private final UdfSchema schema;
    private final String sourceFunctionName;
    private final UdfSource source;

    public Udf(
            String namespace,
            String functionName,
            String sourceFunctionName,
            PropertyType returnType,
            List<UdfSchema.Argument> arguments,
            UdfSource source
    ) {
        schema = new Schema(namespace, functionName, returnType, arguments);
        // Example: function name score with no source function name calls score in the source.
        this.sourceFunctionName = sourceFunctionName == null ? functionName : sourceFunctionName;
        this.source = source;
    }

    public UdfSchema getSchema() {
        return schema;
    }

    /**
     * @return namespace of this UDF, {@code null} if it belongs to the default namespace.
     */
    public String getNamespace() {
        return schema.getNamespace();
    }

    public String getFunctionName() {
        return schema.getName();
    }

    public UdfLanguage getLanguage() {
        return source.getLanguage();
    }

    public String getSourceFunctionName() {
        return sourceFunctionName;
    }

    public PropertyType getReturnType() {
        return schema.getReturnType();
    }

    public List<UdfSchema.Argument> getArguments() {
        return schema.getArguments();
    }

    public UdfSource getSource() {
        return source;
    }

    /**
     * Example: a function f with no arguments gives f(), since joining an empty list still adds
     * the parentheses.
     */
    public String formatSignature() {
        List<PropertyType> argumentTypes = getArguments().stream()
                .map(UdfSchema.Argument::getType)
                .collect(Collectors.toList());
        return formatSignature(getFunctionName(), argumentTypes);
    }

    /**
     * Value types are mapped to their property types first, so the result matches formatSignature
     * for the same types.
     */
    public static String formatValueTypeSignature(String functionName, List<ValueType> argumentTypes) {
        return formatSignature(
                functionName,
                argumentTypes.stream().map(ValueType::getPropertyType).collect(Collectors.toList())
        );
    }

    public static String formatSignature(String functionName, List<PropertyType> argumentTypes) {
        String arguments = argumentTypes.stream()
                .map(Object::toString)
                .collect(Collectors.joining(",", "(", ")"));
        return functionName + arguments;
    }

    private static final class Schema implements UdfSchema {
        private final String namespace;
        private final String name;
        private final PropertyType returnType;
        private final List<UdfSchema.Argument> arguments;

        Schema(String namespace, String name, PropertyType returnType, List<UdfSchema.Argument> arguments) {
            this.namespace = namespace;
            this.name = name;
            this.returnType = returnType;
            this.arguments = arguments;
        }

        @Override
        public String getNamespace() {
            return namespace;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public PropertyType getReturnType() {
            return returnType;
        }

        @Override
        public List<UdfSchema.Argument> getArguments() {
            return arguments;
        }
    }
}
