/*
 * Attribute-free method marker retained at runtime; reflection can check whether a method carries
 * it.
 */
package oracle.pgx.runtime.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ProxyProcedure {

}
