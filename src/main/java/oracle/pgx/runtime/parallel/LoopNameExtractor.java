/*
 * Builds a name for a parallel loop from the loop object's class and its execution method. If that
 * method carries @LoopName, its value is used; otherwise a name derived from the class name is
 * wrapped in DefaultLoopName. When addPrefix is true, three parts are prepended: the enclosing
 * class's simple name, the enclosing method (or "<init>" for a constructor) and the loop class's
 * own simple name. All parts are joined with underscores.
 */
package oracle.pgx.runtime.parallel;

import java.lang.annotation.Annotation;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

import oracle.pgx.runtime.ThreadPool;

import org.apache.commons.lang3.StringUtils;

public final class LoopNameExtractor {

  /**
   * Collects name parts in order. The static getLoopName creates a fresh extractor per call, so
   * parts never carry over between calls.
   */
  private final List<String> loopNameBuilder = new LinkedList<>();
  private final Class<? extends ThreadPool.NamedForEach> forEachClass;
  private final Method doSegmentMethod;

  private LoopNameExtractor(ThreadPool.NamedForEach forEach) {
    this.forEachClass = forEach.getClass();
    this.doSegmentMethod = forEach.getExecutionMethod();
  }

  public static String getLoopName(ThreadPool.NamedForEach forEach) {
    return new LoopNameExtractor(forEach).getLoopName();
  }

  private String getLoopName() {
    LoopName loopNameAnnotation = getLoopNameAnnotation();
    if (loopNameAnnotation.addPrefix()) {
      addLoopPrefix();
    }
    loopNameBuilder.add(loopNameAnnotation.value());
    return String.join("_", loopNameBuilder);
  }

  private LoopName getLoopNameAnnotation() {
    LoopName loopNameAnnotation = this.doSegmentMethod.getAnnotation(LoopName.class);
    if (loopNameAnnotation != null) {
      return loopNameAnnotation;
    }
    return new DefaultLoopName(getDefaultLoopName());
  }

  private String getDefaultLoopName() {
    String name = this.forEachClass.getName();
    int dollarIndex = name.lastIndexOf('$');
    if (dollarIndex == -1) {
      // Without a '$' in the class name, the identity hash of the Class object is used as the
      // name.
      return String.valueOf(System.identityHashCode(this.forEachClass));
    } else {
      // Keeps the '$' itself: for a class named Outer$1 the default name is "$1".
      return name.substring(dollarIndex);
    }
  }

  private void addLoopPrefix() {
    Class<?> enclosingClass = getEnclosingClass();
    // Anonymous classes have an empty simple name, so they are skipped, and getEnclosingClass
    // looks further outward for a named one.
    if (enclosingClass != null && StringUtils.isNotEmpty(enclosingClass.getSimpleName())) {
      this.loopNameBuilder.add(enclosingClass.getSimpleName());
    }
    // A loop class created inside a method adds that method's name. Inside a constructor it adds
    // "<init>". Declared directly in a class, it adds nothing.
    Method enclosingMethod = this.forEachClass.getEnclosingMethod();
    if (enclosingMethod == null) {
      if (forEachClass.getEnclosingConstructor() != null) {
        loopNameBuilder.add("<init>");
      }
    } else {
      this.loopNameBuilder.add(enclosingMethod.getName());
    }

    // Trace: an unannotated anonymous class Foo$1 inside method run of Foo gives the parts Foo,
    // run, then no simple name, then "$1", producing "Foo_run_$1".
    String simpleName = this.forEachClass.getSimpleName();
    if (StringUtils.isNotEmpty(simpleName)) {
      this.loopNameBuilder.add(simpleName);
    }
  }

  private Class<?> getEnclosingClass() {
    Class<?> enclosingClass = this.forEachClass.getEnclosingClass();
    // Walks outward past anonymous classes but stops at the outermost class even if its simple
    // name is empty, so the caller still checks for emptiness.
    while (enclosingClass != null && StringUtils.isEmpty(enclosingClass.getSimpleName()) && enclosingClass.getEnclosingClass() != null) {
      enclosingClass = enclosingClass.getEnclosingClass();
    }
    return enclosingClass;
  }

  /**
   * Implements the LoopName interface directly so the default and annotated paths go through the
   * same code in getLoopName; addPrefix is always true.
   */
  private static class DefaultLoopName implements LoopName {

    private final String loopName;

    DefaultLoopName(String loopName) {
      this.loopName = loopName;
    }

    @Override
    public String value() {
      return this.loopName;
    }

    @Override
    public boolean addPrefix() {
      return true;
    }

    @Override
    public Class<? extends Annotation> annotationType() {
      return LoopName.class;
    }
  }
}
