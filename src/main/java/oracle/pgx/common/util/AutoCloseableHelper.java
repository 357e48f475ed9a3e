package oracle.pgx.common.util;

/**
 * Closes several resources at once, skipping null ones (resources are often allocated lazily).
 */
public final class AutoCloseableHelper {

  private AutoCloseableHelper() {
  }

  /**
   * Closes every non-null resource, even if closing one fails; the first failure is rethrown afterwards (a checked
   * exception wrapped in an IllegalStateException).
   */
  public static void closeAll(AutoCloseable... resources) {
    // This holds the first failure. Later ones are attached to it as suppressed, so none is lost.
    Throwable failure = null;
    // A null array closes nothing and throws nothing.
    if (resources != null) {
      for (AutoCloseable resource : resources) {
        failure = close(resource, failure);
      }
    }
    rethrow(failure);
  }

  /**
   * Closes every non-null resource of every non-null iterable, like {@link #closeAll(AutoCloseable...)}.
   */
  @SafeVarargs
  public static void closeAll(Iterable<? extends AutoCloseable>... resourceGroups) {
    Throwable failure = null;
    if (resourceGroups != null) {
      for (Iterable<? extends AutoCloseable> group : resourceGroups) {
        if (group != null) {
          for (AutoCloseable resource : group) {
            failure = close(resource, failure);
          }
        }
      }
    }
    rethrow(failure);
  }

  private static Throwable close(AutoCloseable resource, Throwable failure) {
    if (resource == null) {
      return failure;
    }
    try {
      resource.close();
    } catch (Throwable t) {
      if (failure == null) {
        return t;
      }
      failure.addSuppressed(t);
    }
    return failure;
  }

  private static void rethrow(Throwable failure) {
    // Unchecked throwables are rethrown as they are. Only checked exceptions, such as an
    // IOException from close, get wrapped.
    if (failure instanceof RuntimeException) {
      throw (RuntimeException) failure;
    } else if (failure instanceof Error) {
      throw (Error) failure;
    } else if (failure != null) {
      throw new IllegalStateException(failure);
    }
  }
}
