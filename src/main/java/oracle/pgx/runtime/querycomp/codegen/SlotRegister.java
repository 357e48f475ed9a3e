package oracle.pgx.runtime.querycomp.codegen;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import it.unimi.dsi.fastutil.objects.Object2IntMap;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import oracle.pgql.lang.ir.QueryEdge;
import oracle.pgql.lang.ir.QueryVariable;
import oracle.pgql.lang.ir.QueryVertex;
import oracle.pgx.common.types.internal.ValueType;

/**
 * Keeps, per value type, an insertion-ordered map from query variable to slot index. Slots are
 * numbered separately for each type, so a vertex and a long may both hold slot 0. Reserved slots
 * -1 and -2 mark the new vertex and new edges of the outer context.
 */
public class SlotRegister {

  /**
   * Maps from ValueType to a specific typed SlotRegister.addType() method.
   */
  private static final Map<ValueType, BiConsumer<SlotRegister, QueryVariable>> TYPED_ADDERS = initializeAdders();
  /**
   * Same keys as TYPED_ADDERS, but each entry keeps a given slot index instead of allocating one.
   * Both maps must list the same types, or a copy would hit a missing adder for a type the other
   * map has.
   */
  private static final Map<ValueType, SlotRegisterAdder> TYPED_ADDERS_WITH_POSITION_VALUES = initializeAddersWithPositions();

  /**
   * Maps from a value type (e.g. VERTEX) to a map from query variables (e.g. v1) to slots
   * (e.g. @LONG slot 0).
   */
  private final Map<ValueType, Object2IntMap<QueryVariable>> slotRegisters = new HashMap<>();


  /**
   * The null key maps to addNull, so variables of unknown type have their own register. HashMap
   * permits a null key, which this depends on.
   */
  private static Map<ValueType, BiConsumer<SlotRegister, QueryVariable>> initializeAdders() {
    Map<ValueType, BiConsumer<SlotRegister, QueryVariable>> map = new HashMap<>();
    map.put(ValueType.LIST, SlotRegister::addList);
    map.put(ValueType.VERTEX, SlotRegister::addVertex);
    map.put(ValueType.EDGE, SlotRegister::addEdge);
    map.put(ValueType.LONG, SlotRegister::addLong);
    map.put(ValueType.DOUBLE, SlotRegister::addDouble);
    map.put(ValueType.INTEGER, SlotRegister::addInt);
    map.put(ValueType.STRING, SlotRegister::addString);
    map.put(ValueType.BOOLEAN, SlotRegister::addBoolean);
    map.put(ValueType.FLOAT, SlotRegister::addFloat);
    map.put(ValueType.LOCAL_DATE, SlotRegister::addLocalDate);
    map.put(ValueType.TIME, SlotRegister::addTime);
    map.put(ValueType.TIMESTAMP, SlotRegister::addTimestamp);
    map.put(ValueType.TIME_WITH_TIMEZONE, SlotRegister::addTimeWithTimezone);
    map.put(ValueType.TIMESTAMP_WITH_TIMEZONE, SlotRegister::addTimestampWithTimezone);
    map.put(ValueType.RO_STRING_SET, SlotRegister::addStringSet);
    map.put(ValueType.POINT2D, SlotRegister::addPoint2D);
    map.put(null, SlotRegister::addNull);
    return map;
  }

  /**
   * Must stay in step with initializeAdders: every key here is looked up by
   * addAllPreservingMapping for each register of the source.
   */
  private static Map<ValueType, SlotRegisterAdder> initializeAddersWithPositions() {
    Map<ValueType, SlotRegisterAdder> map = new HashMap<>();
    map.put(ValueType.LIST, SlotRegister::addList);
    map.put(ValueType.VERTEX, SlotRegister::addVertex);
    map.put(ValueType.EDGE, SlotRegister::addEdge);
    map.put(ValueType.LONG, SlotRegister::addLong);
    map.put(ValueType.DOUBLE, SlotRegister::addDouble);
    map.put(ValueType.INTEGER, SlotRegister::addInt);
    map.put(ValueType.STRING, SlotRegister::addString);
    map.put(ValueType.BOOLEAN, SlotRegister::addBoolean);
    map.put(ValueType.FLOAT, SlotRegister::addFloat);
    map.put(ValueType.LOCAL_DATE, SlotRegister::addLocalDate);
    map.put(ValueType.TIME, SlotRegister::addTime);
    map.put(ValueType.TIMESTAMP, SlotRegister::addTimestamp);
    map.put(ValueType.TIME_WITH_TIMEZONE, SlotRegister::addTimeWithTimezone);
    map.put(ValueType.TIMESTAMP_WITH_TIMEZONE, SlotRegister::addTimestampWithTimezone);
    map.put(ValueType.RO_STRING_SET, SlotRegister::addStringSet);
    map.put(ValueType.POINT2D, SlotRegister::addPoint2D);
    map.put(null, SlotRegister::addNull);
    return map;
  }


  /**
   * Creates one empty register for every key of TYPED_ADDERS, including null. This means
   * slotRegisters.get(type) is never null for a supported type, and the add methods depend on
   * that.
   */
  public SlotRegister() {
    for (ValueType valueType : TYPED_ADDERS.keySet()) {
      // Important: we use a linked map to guarantee that queryVars inserted first come first in the ordered set.
      slotRegisters.put(valueType, new Object2IntLinkedOpenHashMap<>());
    }
  }

  /**
   * Copies each register into a new linked map, so adding or removing slots in the copy leaves the
   * source unchanged; the QueryVariable keys themselves are shared. Insertion order is kept.
   */
  public SlotRegister(SlotRegister other) {
    for (ValueType valueType : other.slotRegisters.keySet()) {
      slotRegisters.put(valueType, new Object2IntLinkedOpenHashMap<>(other.slotRegisters.get(valueType)));
    }
  }

  /**
   * Returns a register copy by way of the copy constructor, not Object.clone.
   */
  @Override
  public SlotRegister clone() {
    return new SlotRegister(this);
  }

  /**
   * Returns the live internal map, so any change made by the caller changes this register.
   */
  public Map<ValueType, Object2IntMap<QueryVariable>> getSlotRegisters() {
    return slotRegisters;
  }


  /**
   * Returns the live register for the type, or null if the type has no register.
   */
  public Map<QueryVariable, Integer> getSlots(ValueType valueType) {
    return slotRegisters.get(valueType);
  }

  public Map<QueryVariable, Integer> getVertexSlots() {
    return slotRegisters.get(ValueType.VERTEX);
  }

  public Map<QueryVariable, Integer> getEdgeSlots() {
    return slotRegisters.get(ValueType.EDGE);
  }

  /**
   * Adds a slot for a given list query variable, e.g. l1.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addList(QueryVariable var) {
    return addSlot(ValueType.LIST, var);
  }

  /**
   * Adds a slot for a given list query variable at a given slot, e.g. l1.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addList(QueryVariable var, Integer position) {
    return addSlot(ValueType.LIST, var, position);
  }

  /**
   * Adds a slot for a given vertex query variable, e.g. v1.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addVertex(QueryVariable var) {
    return addSlot(ValueType.VERTEX, var);
  }

  /**
   * Adds a slot for a given vertex query variable at a given slot, e.g. v1.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addVertex(QueryVariable var, Integer position) {
    return addSlot(ValueType.VERTEX, var, position);
  }

  /**
   * Adds a slot for a given edge query variable, e.g. e1.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addEdge(QueryVariable var) {
    return addSlot(ValueType.EDGE, var);
  }

  /**
   * Adds a slot for a given edge query variable at a given slot, e.g. e1.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addEdge(QueryVariable var, Integer position) {
    return addSlot(ValueType.EDGE, var, position);
  }

  /**
   * Adds a slot for a given long query variable, e.g. C1.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addLong(QueryVariable var) {
    return addSlot(ValueType.LONG, var);
  }

  /**
   * Adds a slot for a given long query variable at a given slot, e.g. C1.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addLong(QueryVariable var, Integer position) {
    return addSlot(ValueType.LONG, var, position);
  }

  /**
   * Adds a slot for a given double query variable, e.g. x.p1.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addDouble(QueryVariable var) {
    return addSlot(ValueType.DOUBLE, var);
  }


  /**
   * Adds a slot for a given double query variable at a given slot, e.g. x.p1.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addDouble(QueryVariable var, Integer position) {
    return addSlot(ValueType.DOUBLE, var, position);
  }

  /**
   * Adds a slot for a given integer query variable, e.g. x.p2.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addInt(QueryVariable var) {
    return addSlot(ValueType.INTEGER, var);
  }

  /**
   * Adds a slot for a given integer query variable at a given slot, e.g. x.p2.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addInt(QueryVariable var, Integer position) {
    return addSlot(ValueType.INTEGER, var, position);
  }

  /**
   * Adds a slot for a given string query variable, e.g. x.p3.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addString(QueryVariable var) {
    return addSlot(ValueType.STRING, var);
  }

  /**
   * Adds a slot for a given string query variable at a given slot, e.g. x.p3.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addString(QueryVariable var, Integer position) {
    return addSlot(ValueType.STRING, var, position);
  }

  /**
   * Adds a slot for a given boolean query variable, e.g. x.p4.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addBoolean(QueryVariable var) {
    return addSlot(ValueType.BOOLEAN, var);
  }

  /**
   * Adds a slot for a given boolean query variable at a given slot, e.g. x.p4.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addBoolean(QueryVariable var, Integer position) {
    return addSlot(ValueType.BOOLEAN, var, position);
  }

  /**
   * Adds a slot for a given float query variable, e.g. x.p5.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addFloat(QueryVariable var) {
    return addSlot(ValueType.FLOAT, var);
  }

  /**
   * Adds a slot for a given float query variable at a given slot, e.g. x.p5.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addFloat(QueryVariable var, Integer position) {
    return addSlot(ValueType.FLOAT, var, position);
  }

  /**
   * Adds a slot for a given local date query variable, e.g. x.p6.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addLocalDate(QueryVariable var) {
    return addSlot(ValueType.LOCAL_DATE, var);
  }

  /**
   * Adds a slot for a given local date query variable at a given slot, e.g. x.p6.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addLocalDate(QueryVariable var, Integer position) {
    return addSlot(ValueType.LOCAL_DATE, var, position);
  }

  /**
   * Adds a slot for a given local time query variable, e.g. x.p7.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addTime(QueryVariable var) {
    return addSlot(ValueType.TIME, var);
  }

  /**
   * Adds a slot for a given local time query variable at a given slot, e.g. x.p7.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addTime(QueryVariable var, Integer position) {
    return addSlot(ValueType.TIME, var, position);
  }

  /**
   * Adds a slot for a given timestamp query variable, e.g. x.p8.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addTimestamp(QueryVariable var) {
    return addSlot(ValueType.TIMESTAMP, var);
  }

  /**
   * Adds a slot for a given timestamp query variable at a given slot, e.g. x.p8.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addTimestamp(QueryVariable var, Integer position) {
    return addSlot(ValueType.TIMESTAMP, var, position);
  }

  /**
   * Adds a slot for a given local time with timezone query variable, e.g. x.p9.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addTimeWithTimezone(QueryVariable var) {
    return addSlot(ValueType.TIME_WITH_TIMEZONE, var);
  }

  /**
   * Adds a slot for a given local time with timezone query variable at a given slot, e.g. x.p9.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addTimeWithTimezone(QueryVariable var, Integer position) {
    return addSlot(ValueType.TIME_WITH_TIMEZONE, var, position);
  }

  /**
   * Adds a slot for a given timestamp with timezone query variable, e.g. x.p10.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addTimestampWithTimezone(QueryVariable var) {
    return addSlot(ValueType.TIMESTAMP_WITH_TIMEZONE, var);
  }

  /**
   * Adds a slot for a given timestamp with timezone query variable at a given slot, e.g. x.p10.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addTimestampWithTimezone(QueryVariable var, Integer position) {
    return addSlot(ValueType.TIMESTAMP_WITH_TIMEZONE, var, position);
  }

  /**
   * Adds a slot for a given string set query variable, e.g. x.p11.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addStringSet(QueryVariable var) {
    return addSlot(ValueType.RO_STRING_SET, var);
  }

  /**
   * Adds a slot for a given string set query variable at a given slot, e.g. x.p11.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addStringSet(QueryVariable var, Integer position) {
    return addSlot(ValueType.RO_STRING_SET, var, position);
  }

  /**
   * Adds a slot for a given variable of unknown type.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addNull(QueryVariable var) {
    return addSlot(null, var);
  }

  /**
   * Adds a slot for a given variable of unknown type at a given slot
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addNull(QueryVariable var, Integer position) {
    return addSlot(null, var, position);
  }

  /**
   * Adds a slot for a given point2D property, e.g. x.p12.
   *
   * @param var the query variable to add a slot for
   * @return the new slot
   */
  public int addPoint2D(QueryVariable var) {
    return addSlot(ValueType.POINT2D, var);
  }

  /**
   * Adds a slot for a given point2D property at a given slot, e.g. x.p12.
   *
   * @param var the query variable to add a slot for
   * @param position the position of the new slot in the slot register
   * @return the new slot
   */
  public int addPoint2D(QueryVariable var, Integer position) {
    return addSlot(ValueType.POINT2D, var, position);
  }

  /**
   * Stores the given position without checking for a clash. Another variable may already hold that
   * slot, and an existing entry for var is overwritten.
   */
  private int addSlot(ValueType valueType, QueryVariable var, int position) {
    Object2IntMap<QueryVariable> slots = slotRegisters.get(valueType);
    slots.put(var, position);
    return position;
  }

  /**
   * Reuses the existing slot for a known variable, so adding the same variable twice is harmless.
   * A new variable gets the value from CodeGeneratorUtil.getMaxValue over the slots in use, which
   * the local name treats as the first free slot.
   */
  private int addSlot(ValueType valueType, QueryVariable var) {
    Object2IntMap<QueryVariable> slots = slotRegisters.get(valueType);
    if (!slots.containsKey(var)) {
      int firstFreeSlotValue = CodeGeneratorUtil.getMaxValue(slots.values());
      slots.put(var, firstFreeSlotValue);
      return firstFreeSlotValue;
    }
    return slots.get(var);
  }

  /**
   * Returns the slot belonging to a given query variable, e.g. x.p1, or null if this slot register does not contain the
   * given query variable.
   *
   * @param var the query variable to get a slot for
   * @return the slot for the given query variable, or null if the slot register does not contain the given query
   * variable
   */
  public Integer getSlot(QueryVariable var) {
    // Tries the registers in HashMap key order, so if a variable were in more than one register,
    // which slot comes back would be arbitrary. Null is also returned when var is absent from all
    // of them.
    for (ValueType valueType : TYPED_ADDERS.keySet()) {
      Integer slot = slotRegisters.get(valueType).get(var);
      if (slot != null) {
        return slot;
      }
    }
    return null;
  }

  /**
   * Reserves slot -1 for the new vertex. A variable that already has a slot keeps it.
   */
  public void setNewVertex(QueryVertex newVertex) {
    setNewVariable(newVertex, ValueType.VERTEX, -1);
  }

  /**
   * The first new edge takes slot -1 in the edge register. This does not clash with the vertex -1,
   * because each type has its own register.
   */
  public void setNewEdge1(QueryEdge newEdge1) {
    setNewVariable(newEdge1, ValueType.EDGE, -1);
  }

  /**
   * The second new edge takes -2, so it stays apart from the first new edge's -1.
   */
  public void setNewEdge2(QueryEdge newEdge2) {
    setNewVariable(newEdge2, ValueType.EDGE, -2);
  }

  /**
   * Leaves existing mappings untouched, so a real slot already assigned to the variable is never
   * replaced by the negative marker.
   */
  private void setNewVariable(QueryVariable newVariable, ValueType valueType, int newVariableIndex) {
    Object2IntMap<QueryVariable> slots = slotRegisters.get(valueType);
    if (!slots.containsKey(newVariable)) {
      slots.put(newVariable, newVariableIndex);
    }
  }

  /**
   * Same lookup order as getSlot; returns null both when var is unknown and when it sits in the
   * null-type register.
   */
  public ValueType getType(QueryVariable var) {
    for (ValueType valueType : TYPED_ADDERS.keySet()) {
      Integer slot = slotRegisters.get(valueType).get(var);
      if (slot != null) {
        return valueType;
      }
    }
    return null;
  }

  /**
   * Adds all variables of the other slot register that are in the given varsToInclude set to this slot register.
   *
   * @param other the other slot register
   * @param varsToInclude the vars to include
   * @throws CodeGenerateException if something goes wrong during code generation
   */
  public void addAll(SlotRegister other, Set<QueryVariable> varsToInclude) throws CodeGenerateException {
    // Gives fresh slots in this register, visiting the source in its insertion order. A source
    // type that has no adder would give a null adder and fail on its first matching variable.
    other.slotRegisters.forEach((valueType,
        register) -> addSlots(register, TYPED_ADDERS.get(valueType), varsToInclude));
  }

  /**
   * Adds all variables of the other slot register that are in the given varsToInclude set to this slot register,
   * keeping their slots.
   *
   * @param other the other slot register
   * @param varsToInclude the vars to include
   * @throws CodeGenerateException if something goes wrong during code generation
   */
  public void addAllPreservingMapping(SlotRegister other, Set<QueryVariable> varsToInclude)
      throws CodeGenerateException {
    // Copies the source slot numbers as they are, including negative markers such as -1 and -2.
    other.slotRegisters.forEach((valueType,
        register) -> addSlotsPreservingMapping(register, TYPED_ADDERS_WITH_POSITION_VALUES.get(valueType),
            varsToInclude));
  }

  private void addSlots(Map<QueryVariable, Integer> other, BiConsumer<SlotRegister, QueryVariable> adder,
      Set<QueryVariable> varsToInclude) {
    // Goes through the adder so a variable already here keeps its current slot.
    other.keySet().stream().filter(varsToInclude::contains).forEach(var -> adder.accept(this, var));
  }

  private void addSlotsPreservingMapping(Map<QueryVariable, Integer> other, SlotRegisterAdder adder,
      Set<QueryVariable> varsToInclude) {
    // The source slot is unboxed into the int position; other.get(var) cannot be null, since var
    // comes from other's own keys.
    other.keySet().stream().filter(varsToInclude::contains)
        .forEach(var -> adder.accept(this, var, other.get(var)));
  }

  /**
   * Ensures the given query variable is part of the slot register, with the value type valueType. If the slot already
   * exists, the existing slot is returned, else a new slot is allocated for the given query variable.
   *
   * @param valueType The value type of the query variable
   * @param var the query variable to include
   * @return The slot for the given query variable
   */
  public Integer addIfAbsent(ValueType valueType, QueryVariable var) {
    // Fails with a NullPointerException if valueType has no register.
    Object2IntMap<QueryVariable> slots = slotRegisters.get(valueType);
    Integer existingSlot = slots.get(var);
    return existingSlot == null ? addSlot(valueType, var) : existingSlot;
  }

  public static SlotRegister prepareNewSlotRegister(SlotRegister other,
      Set<QueryVariable> varsToInclude) throws CodeGenerateException {
    SlotRegister slotRegister = new SlotRegister();
    slotRegister.addAll(other, varsToInclude);
    return slotRegister;
  }

  public static SlotRegister prepareNewSlotRegisterPreservingMapping(SlotRegister other,
      Set<QueryVariable> varsToInclude) throws CodeGenerateException {
    SlotRegister slotRegister = new SlotRegister();
    slotRegister.addAllPreservingMapping(other, varsToInclude);
    return slotRegister;
  }

  /**
   * Only vertex and edge variables are removed; variables of other types stay even if both
   * registers share them.
   */
  public void removeCommonVariables(SlotRegister other) {
    removeCommonVariables(other, ValueType.VERTEX);
    removeCommonVariables(other, ValueType.EDGE);
  }

  private void removeCommonVariables(SlotRegister other, ValueType valueType) {
    Object2IntMap<QueryVariable> thisSlots = slotRegisters.get(valueType);
    Object2IntMap<QueryVariable> otherSlots = other.slotRegisters.get(valueType);
    // Deletes from this register the variables the other register also holds. The slots left free
    // are not reused until getMaxValue picks them again.
    otherSlots.keySet().stream().filter(thisSlots::containsKey).forEach(thisSlots::removeInt);
  }

}
