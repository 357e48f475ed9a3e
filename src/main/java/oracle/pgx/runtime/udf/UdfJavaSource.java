/*
 * Resolves a Java UDF configuration to a public reflective Method when it is constructed, and
 * fails early if the class or a matching method cannot be found. The constructor loads the
 * implementation class and turns the configured arguments into property types. It then searches
 * the class's public methods for one whose name and wrapped parameter types match exactly. The
 * resulting Method is the only state kept, and every executor created later shares it, so the
 * lookup happens once per configuration.
 */
package oracle.pgx.runtime.udf;

import com.google.common.primitives.Primitives;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.pgx.common.types.PropertyType;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.UdfFunctionArgumentConfig;
import oracle.pgx.config.UdfFunctionConfig;
import oracle.pgx.config.UdfLanguage;
import oracle.pgx.runtime.udf.exception.InvalidUdfImplementationException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A Java UDF represents a reference to a public Java class and the name of a public method that:
 * <ul>
 *     <li>is part of this class</li>
 *     <li>has the UDFs arguments as parameters</li>
 * </ul>
 */
final class UdfJavaSource implements UdfSource {

    private static final Logger LOG = LoggerFactory.getLogger(UdfJavaSource.class);

    /**
     * Set once in the constructor and never reassigned; each executor from createExecutor receives
     * this same instance.
     */
    private final Method method;

    UdfJavaSource(final UdfFunctionConfig functionConfig) {
        String functionName = functionConfig.getFunctionName();
        String className = functionConfig.getImplementationReference();
        String methodName = getSourceFunctionName(functionConfig);

        // Checked before loading because Class.forName throws NullPointerException on a null name
        // instead of giving the configured message.
        if (className == null) {
            throw new IllegalArgumentException(
                    ErrorMessages.getMessage("JAVA_UDF_MISSING_CLASSNAME"));
        }
        Class<?> clazz = getImplementationClass(className, functionConfig);

        List<PropertyType> argumentTypes = getArgumentTypes(functionConfig.getArguments());

        method = findMethod(methodName, clazz, argumentTypes, functionName);
    }

    private Class<?> getImplementationClass(final String className, final UdfFunctionConfig functionConfig) {
        final Optional<Class<?>> potentialClass = tryLoadClass(className);
        if (potentialClass.isPresent()) {
            final Class<?> clazz = potentialClass.get();
            LOG.debug("loaded Java class {}", clazz);
            return clazz;
        }
        // Reached only when the class is not on the classpath. A source location is checked before
        // inline source code, so a configuration with both reports the file case.
        if (functionConfig.getSourceLocation() != null) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("JAVA_UDF_FROM_FILE_NOT_SUPPORTED"));
        } else if (functionConfig.getSourceCode() != null) {
            throw new UnsupportedOperationException(
                    ErrorMessages.getMessage("JAVA_UDF_FROM_SOURCE_NOT_SUPPORTED"));
        } else {
            throw new IllegalArgumentException("could not load Java UDF class");
        }
    }

    private Optional<Class<?>> tryLoadClass(final String className) {
        // Class.forName uses this class's loader and initializes the loaded class, so the UDF
        // class's static initializers run here. Only ClassNotFoundException becomes an empty
        // result.
        try {
            return Optional.of(Class.forName(className));
        } catch (ClassNotFoundException e) {
            return Optional.empty();
        }
    }

    @Override
    public UdfLanguage getLanguage() {
        return UdfLanguage.JAVA;
    }

    /**
     * @return the public Java method
     */
    public Method getMethod() {
        return method;
    }


    @Override
    public UdfExecutor createExecutor(final Udf udf) {
        return new NativeJavaExecutor(udf, method);
    }

    /**
     * Example: a UDF named "myUdf" with no source function name is looked up as the Java method
     * "myUdf".
     */
    private static String getSourceFunctionName(final UdfFunctionConfig functionConfig) {
        if (functionConfig.getSourceFunctionName() == null) {
            return functionConfig.getFunctionName();
        }

        return functionConfig.getSourceFunctionName();
    }

    private static List<PropertyType> getArgumentTypes(final List<UdfFunctionArgumentConfig> arguments) {
        return arguments.stream()
                .map(UdfFunctionArgumentConfig::getType)
                .collect(Collectors.toList());
    }

    private static Method findMethod(
            final String methodName,
            final Class<?> clazz,
            final List<PropertyType> argumentTypes,
            final String functionName
    ) {
        String className = clazz.getCanonicalName();
        try {
            // getMethods lists public methods including inherited ones, so a matching public
            // method declared on a superclass also qualifies. A miss is thrown as
            // NoSuchMethodException and immediately rewrapped below with the UDF signature.
            return Arrays.stream(clazz.getMethods())
                    .filter(method -> methodEquals(method, methodName, argumentTypes))
                    .findAny()
                    .orElseThrow(() -> new NoSuchMethodException(className + "#" + methodName));
        } catch (NoSuchMethodException e) {
            String udfSignature = Udf.formatSignature(functionName, argumentTypes);
            throw new InvalidUdfImplementationException(udfSignature, e);
        }
    }

    private static boolean methodEquals(
            final Method method,
            final String methodName,
            final List<PropertyType> argumentTypes
    ) {
        if (!method.getName().equals(methodName)) {
            return false;
        }

        final Class<?>[] parameterTypes = method.getParameterTypes();
        // Arity is compared first so the positional loop below never indexes past the argument
        // list.
        if (argumentTypes.size() != parameterTypes.length) {
            return false;
        }

        for (int i = 0; i < parameterTypes.length; i++) {
            // Primitive parameters are boxed before comparing, so a parameter declared int matches
            // an argument type whose class is Integer.
            final Class<?> given = Primitives.wrap(parameterTypes[i]);
            final Class<?> expected = argumentTypes.get(i).getTypeClass();
            if (!given.equals(expected)) {
                return false;
            }
        }

        return true;
    }
}
