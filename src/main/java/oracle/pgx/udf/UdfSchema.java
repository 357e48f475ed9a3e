package oracle.pgx.udf;

import java.util.List;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.config.UdfFunctionArgumentConfig;

/**
 * The public signature of a user-defined function.
 */
public interface UdfSchema {

    /**
     * @return the namespace, {@code null} for the default namespace
     */
    String getNamespace();

    String getName();

    PropertyType getReturnType();

    List<Argument> getArguments();

    /**
     * An argument of a user-defined function.
     */
    final class Argument {
        private final PropertyType type;

        /**
         * Only the type is kept from the config; nothing else in it reaches the schema.
         */
        public Argument(UdfFunctionArgumentConfig config) {
            this.type = config.getType();
        }

        public PropertyType getType() {
            return type;
        }

        @Override
        public String toString() {
            // Prints just the type, so a list of arguments renders as its types.
            return type.toString();
        }
    }
}
