package oracle.pgx.runtime.parallel;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Can be used to optionally explicitly provide a name for a parallel loop anywhere in the code.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface LoopName {

  /**
   * Name used for the loop; joined after the prefix parts with underscores.
   */
  String value();

  /**
   * When true, enclosing class, method and class simple name are prepended.
   */
  boolean addPrefix() default true;
}
