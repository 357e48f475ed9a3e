/*
 * Scalar argument type: its ArgumentType is the upper-cased type name with an input or output
 * suffix, except the exact type "graph", which maps to GRAPH for either kind.
 */
package oracle.pgx.runtime.metadata;

import oracle.pgx.common.types.ArgumentType;

/**
 * Scalar Meta Type.
 */
public class ScalarMetaType extends MetaType {
  private static final String GRAPH = "GRAPH";

  public ScalarMetaType(String type, String generatedType) {
    super(type, generatedType);
  }

  @Override
  public ArgumentType getArgumentType(ArgumentKind argumentKind) {
    String adjustedType;
    if (type.equals("graph")) {
      adjustedType = GRAPH;
    } else {
      // For example, type "double" as an output argument becomes "DOUBLE_OUT".
      adjustedType = type.toUpperCase();
      adjustedType = adjustType(adjustedType, argumentKind);
    }
    return ArgumentType.valueOf(adjustedType);
  }
}
