/*
 * Defines a callback that registers a query variable at an explicit slot position.
 */
package oracle.pgx.runtime.querycomp.codegen;

import oracle.pgql.lang.ir.QueryVariable;

public interface SlotRegisterAdder {
  void accept(SlotRegister slotRegister, QueryVariable variable, int position);
}
