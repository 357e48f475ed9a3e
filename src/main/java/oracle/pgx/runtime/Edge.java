package oracle.pgx.runtime;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Compile-time annotation to inject GmGraphWithProperties#getCurrentInEdge() and
 * GmGraphWithProperties#getCurrentOutEdge()
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.PARAMETER)
public @interface Edge {

}
