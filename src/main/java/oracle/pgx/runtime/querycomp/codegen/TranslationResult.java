/*
 * Immutable result of a translation step: the operator that was built, paired with the slot
 * register describing its slots.
 */
package oracle.pgx.runtime.querycomp.codegen;

import oracle.pgx.runtime.subgraphmatch.Operator;

public class TranslationResult {
  final Operator operator;

  final SlotRegister slotRegister;

  TranslationResult(Operator operator, SlotRegister slotRegister) {
    this.operator = operator;
    this.slotRegister = slotRegister;
  }

  public Operator getOperator()  {
    return operator;
  }

  public SlotRegister getSlotRegister() {
    return slotRegister;
  }
}
