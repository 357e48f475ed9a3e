/*
 * Stands in for com.oracle.rts.BulkAllocator of the outside native scheduler library, which can't be had.
 */
package com.oracle.rts;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/** Hands out and frees off-heap memory (here through {@link Unsafe}). */
public final class BulkAllocator {

  private static final Unsafe UNSAFE = loadUnsafe();

  private static Unsafe loadUnsafe() {
    try {
      Field field = Unsafe.class.getDeclaredField("theUnsafe");
      field.setAccessible(true);
      return (Unsafe) field.get(null);
    } catch (ReflectiveOperationException e) {
      throw new ExceptionInInitializerError(e);
    }
  }

  /**
   * @param size number of bytes
   * @return the address of the new, uninitialized memory
   */
  public Address allocateBytes(long size) {
    return new Address(UNSAFE.allocateMemory(size));
  }

  /** Frees memory that {@link #allocateBytes} handed out. */
  public void deallocate(long address) {
    UNSAFE.freeMemory(address);
  }

  /** An address of off-heap memory. */
  public static final class Address {
    private final long address;

    Address(long address) {
      this.address = address;
    }

    public long toLong() {
      return address;
    }
  }
}
