/*
 * Functional interface comparing two primitive long values without boxing them.
 */
package oracle.pgx.runtime.subgraphmatch.ordering;

public interface LongComparatorLambda {

  int compare(long a, long b);
}
