package oracle.pgx.runtime.util;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

import javax.inject.Inject;

import oracle.pgx.common.MemoryUnit;
import oracle.pgx.common.util.ErrorMessages;
import oracle.pgx.config.RuntimeConfig;
import oracle.pgx.runtime.util.allocation.MemoryAllocator;
import oracle.pgx.runtime.util.arrays.IntArray;
import oracle.pgx.runtime.util.arrays.LongArray;
import oracle.pgx.runtime.util.arrays.impl.JavaArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeArray;
import oracle.pgx.runtime.util.arrays.unsafe.UnsafeDataStructureFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import sun.misc.Unsafe;

/**
 * This class is a utility class to manage JVM unsafe access, lifecycle of native memory and such
 */
public final class UnsafeUtils {
  private static final Logger LOG = LoggerFactory.getLogger(UnsafeUtils.class);

  /**
   * UNSAFE must stay above the SIZE_OF_ constants and BYTE_ARRAY_OFFSET, because static
   * initializers run in textual order; moved below them, those initializers would dereference
   * null.
   */
  private static final Unsafe UNSAFE = initializeUnsafe();

  private static MemoryAllocator allocator;

  /**
   * Size of a Boolean (blob) when stored in native memory
   */
  public static final long SIZE_OF_Boolean = UNSAFE.arrayIndexScale(boolean[].class);

  /**
   * Size of an Int (blob) when stored in native memory
   */
  public static final long SIZE_OF_Int = UNSAFE.arrayIndexScale(int[].class);

  /**
   * Size of a Long (blob) when stored in native memory
   */
  public static final long SIZE_OF_Long = UNSAFE.arrayIndexScale(double[].class);

  /**
   * Size of a Double (blob) when stored in native memory
   */
  public static final long SIZE_OF_Double = UNSAFE.arrayIndexScale(double[].class);

  /**
   * Size of a Float (blob) when stored in native memory
   */
  public static final long SIZE_OF_Float = UNSAFE.arrayIndexScale(float[].class);

  /**
   * Size of a Byte (blob) when stored in native memory
   */
  public static final long SIZE_OF_Byte = UNSAFE.arrayIndexScale(byte[].class);

  /**
   * Size of a Short (blob) when stored in native memory
   */
  public static final long SIZE_OF_Short = UNSAFE.arrayIndexScale(short[].class);

  /**
   * Size of a Char (blob) when stored in native memory
   */
  public static final long SIZE_OF_Char = UNSAFE.arrayIndexScale(char[].class);

  /**
   * Size of a Reference (blob) when stored in native memory
   */
  public static final long SIZE_OF_Reference = UNSAFE.arrayIndexScale(Object[].class);

  /**
   * The offset at which an array of bytes starts in native memory
   */
  public static final int BYTE_ARRAY_OFFSET = UNSAFE.arrayBaseOffset(byte[].class);

  /**
   * The string header holds the payload length as one int.
   */
  private static final long STRING_HEADER_SIZE = SIZE_OF_Int;

  /**
   * This is a process-wide count of reserved off-heap bytes, shared by all threads and updated
   * only through atomic operations.
   */
  private static final AtomicLong OFF_HEAP_SIZE = new AtomicLong();

  private UnsafeUtils() {
  }

  private static Unsafe initializeUnsafe() {
    try {
      // theUnsafe is the static field holding the singleton, so the field is read with a null
      // receiver.
      Field unsafeField = Unsafe.class.getDeclaredField("theUnsafe");
      unsafeField.setAccessible(true);
      return (Unsafe) unsafeField.get(null);
    } catch (NoSuchFieldException | SecurityException | IllegalArgumentException | IllegalAccessException e) {
      LOG.error(
          "Couldn't load sun.misc.Unsafe. " + "Please get an Oracle JVM: "
              + "http://www.oracle.com/technetwork/java/javase/downloads/index.html"
      );
      // Every member depends on UNSAFE, so the process exits rather than running without it.
      System.exit(-1);
    }

    // This is reached only if System.exit returns, which it does not in normal operation; the
    // statement satisfies the compiler.
    return null;
  }

  /**
   * Creates the singleton memory allocator according to the given runtime configuration
   *
   * @param runtimeConfig the runtime configuration
   */
  @Inject
  public static void init(RuntimeConfig runtimeConfig) {
    // This replaces the shared allocator used by all allocate and free calls.
    allocator = MemoryAllocator.getMemoryAllocator(runtimeConfig);
  }

  /**
   * Returns the JVM unsafe class
   *
   * @return the JVM unsafe class
   */
  public static Unsafe getUnsafe() {
    return UNSAFE;
  }

  /**
   * Reads a string from native memory
   *
   * @param pointer the pointer to the string
   * @return the string
   */
  public static String readString(long pointer) {
    // Pointer 0 stands for a null string, mirroring storeString, which returns 0 for null.
    if (pointer == 0L) {
      return null;
    } else {
      assert pointer > 0L;
    }
    // The native string layout is an int-sized byte-length header followed by the UTF-8 bytes,
    // with no terminator. The header counts bytes, not chars.
    int length = UNSAFE.getInt(null, pointer);
    assert length >= 0;
    byte[] content = new byte[length];

    long contentPointer = pointer + STRING_HEADER_SIZE;
    UNSAFE.copyMemory(null, contentPointer, content, BYTE_ARRAY_OFFSET, length);

    return new String(content, StandardCharsets.UTF_8);
  }

  /**
   * Stores a string in native memory
   *
   * @param string the string
   * @return the pointer to the string in native memory
   */
  public static long storeString(String string) {
    if (string == null) {
      return 0L;
    }

    byte[] content = string.getBytes(StandardCharsets.UTF_8);
    int length = content.length;

    // length is widened to long before the header is added, so the total size is computed in long
    // arithmetic. With a 4-byte header, "abc" takes 4 + 3 = 7 bytes.
    long pointer = allocateMemory(STRING_HEADER_SIZE + (long) length);
    UNSAFE.putInt(null, pointer, length);

    long contentPointer = pointer + STRING_HEADER_SIZE;
    UNSAFE.copyMemory(content, BYTE_ARRAY_OFFSET, null, contentPointer, length);

    return pointer;
  }

  /**
   * Copy a string in native memory
   *
   * @param pointer pointer to the string
   * @return the pointer to the cloned string
   */
  public static long cloneString(long pointer) {
    if (pointer == 0L) {
      return 0L;
    }
    // Header and payload are copied in one block, so the clone has the same layout and can be
    // freed with freeString. The int length is added to a long, so the sum does not wrap.
    long length = STRING_HEADER_SIZE + UNSAFE.getInt(pointer);
    assert length >= 0L;
    long newPointer = allocateMemory(length);
    UNSAFE.copyMemory(pointer, newPointer, length);
    return newPointer;
  }

  /**
   * Removes a string from native memory
   *
   * @param pointer the pointer to the string
   */
  public static void freeString(long pointer) {
    if (pointer == 0L) {
      return;
    } else {
      assert pointer > 0L;
    }

    int length = UNSAFE.getInt(pointer);
    // The size freed must equal the size storeString allocated: the header plus the stored byte
    // length.
    freeMemory(pointer, SIZE_OF_Int + length);
  }

  /**
   * Computes the size of a string in native memory
   *
   * @param string the string
   * @return the size of the string
   */
  public static int sizeOfString(String string) {
    return string.length() + BYTE_ARRAY_OFFSET;
  }

  /**
   * Does a compare swap operation for an int in native memory
   *
   * @param address the address
   * @param expect  the expected value
   * @param update  the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(long address, int expect, int update) {
    // A null base object makes address an absolute native address.
    return UNSAFE.compareAndSwapInt(null, address, expect, update);
  }

  /**
   * Does a compare swap operation for a long in native memory
   *
   * @param address the address
   * @param expect  the expected value
   * @param update  the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(long address, long expect, long update) {
    return UNSAFE.compareAndSwapLong(null, address, expect, update);
  }

  /**
   * Does a compare swap operation for a float in native memory
   *
   * @param address the address
   * @param expect  the expected value
   * @param update  the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(long address, float expect, float update) {
    // CAS on floats compares raw bits, so 0.0f and -0.0f never match each other, and a NaN matches
    // only the identical NaN bit pattern.
    return compareAndSet(null, address, Float.floatToRawIntBits(expect), Float.floatToRawIntBits(update));
  }

  /**
   * Does a compare swap operation for a double in native memory
   *
   * @param address the address
   * @param expect  the expected value
   * @param update  the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(long address, double expect, double update) {
    return compareAndSet(null, address, Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
  }

  /**
   * Does a compare swap operation for an int
   *
   * @param o      the object
   * @param offset the offset
   * @param expect the expected value
   * @param update the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(Object o, long offset, int expect, int update) {
    return UNSAFE.compareAndSwapInt(o, offset, expect, update);
  }

  /**
   * Does a compare swap operation for a long
   *
   * @param o      the object
   * @param offset the offset
   * @param expect the expected value
   * @param update the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(Object o, long offset, long expect, long update) {
    return UNSAFE.compareAndSwapLong(o, offset, expect, update);
  }

  /**
   * Does a compare swap operation for a short (throws UnsupportedOperationException)
   *
   * @param o      the object
   * @param offset the offset
   * @param expect the expected value
   * @param update the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(Object o, long offset, short expect, short update) {
    // Short CAS is never performed here; every call throws.
    throw new UnsupportedOperationException("CAS on short not supported");
  }

  /**
   * Does a compare swap operation for a float
   *
   * @param o      the object
   * @param offset the offset
   * @param expect the expected value
   * @param update the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(Object o, long offset, float expect, float update) {
    return compareAndSet(o, offset, Float.floatToRawIntBits(expect), Float.floatToRawIntBits(update));
  }

  /**
   * Does a compare swap operation for a double
   *
   * @param o      the object
   * @param offset the offset
   * @param expect the expected value
   * @param update the new value
   * @return true if the swap was successful, false otherwise
   */
  public static boolean compareAndSet(Object o, long offset, double expect, double update) {
    return compareAndSet(o, offset, Double.doubleToRawLongBits(expect), Double.doubleToRawLongBits(update));
  }

  /**
   * Does an atomic fetch-and-add operation into the given array at some index (for {@link LongArray})
   *
   * @param array     the array
   * @param idx       the index
   * @param increment the value to increment by
   * @return the previous value
   */
  public static long atomicFetchAndAdd(LongArray array, int idx, long increment) {
    // This retries until no other writer changed the slot between the read and the CAS. It returns
    // the value before the add, and the sum wraps on overflow.
    long oldValue;
    do {
      oldValue = array.get(idx);
    } while (!array.compareAndSet(idx, oldValue, oldValue + increment));
    return oldValue;
  }

  /**
   * Does an atomic fetch-and-add operation into the given array at some index (for {@code long[]})
   *
   * @param array     the array
   * @param idx       the index
   * @param increment the value to increment by
   * @return the previous value
   */
  public static long atomicFetchAndAdd(long[] array, int idx, long increment) {
    long arrayOffset = UnsafeDataStructureFactory.LONG_ARRAY_OFFSET;
    long current, next;
    do {
      // A plain read may be stale; the CAS then fails and the loop retries with a fresh read.
      current = array[idx];
      next = current + increment;
    } while (!UNSAFE.compareAndSwapLong(array, arrayOffset + SIZE_OF_Long * idx, current, next));
    return current;
  }

  /**
   * Does an atomic fetch-and-add operation into the given array at some index (for {@link IntArray})
   *
   * @param array     the array
   * @param idx       the index
   * @param increment the value to increment by
   * @return the previous value
   */
  public static int atomicFetchAndAdd(IntArray array, int idx, int increment) {
    int oldValue;
    do {
      oldValue = array.get(idx);
    } while (!array.compareAndSet(idx, oldValue, oldValue + increment));
    return oldValue;
  }

  /**
   * Does an atomic fetch-and-add operation into the given array at some index (for {@code int[]})
   *
   * @param array     the array
   * @param idx       the index
   * @param increment the value to increment by
   * @return the previous value
   */
  public static int atomicFetchAndAdd(int[] array, int idx, int increment) {
    long arrayOffset = UnsafeDataStructureFactory.INT_ARRAY_OFFSET;
    int current, next;
    do {
      current = array[idx];
      next = current + increment;
    } while (!UNSAFE.compareAndSwapInt(array, arrayOffset + SIZE_OF_Int * idx, current, next));
    return current;
  }

  /**
   * Copies the contents an {@link UnsafeArray} from a source to a destination
   *
   * @param src    the source array
   * @param srcIdx the source index
   * @param dst    the destination array
   * @param dstIdx the destination index
   * @param length the length of the copy
   */
  public static void arrayCopy(UnsafeArray src, long srcIdx, UnsafeArray dst, long dstIdx, long length) {
    // Only the source increment scales the copy, so both arrays must be the same class for element
    // sizes to match.
    if (src.getClass() != dst.getClass()) {
      throw new IllegalArgumentException("Incompatible array types: " + src.getClass() + " and " + dst.getClass());
    }
    if (!src.isAllocated() || !dst.isAllocated()) {
      throw new IllegalStateException("Both arrays need to be allocated");
    }

    long srcAddress = src.getAddressOf(srcIdx);
    long dstAddress = dst.getAddressOf(dstIdx);
    // length counts elements and is scaled by the element size into bytes.
    copyMemory(srcAddress, dstAddress, length, src.getIncrement());
  }

  /**
   * Copies the contents of an {@link UnsafeArray} to a {@link JavaArray}
   *
   * @param src         the source array
   * @param srcIdx      the source index
   * @param dst         the destination array
   * @param dstIdx      the destination index
   * @param numElements the number of elements to copy
   */
  public static void arrayCopy(UnsafeArray src, long srcIdx, JavaArray<?> dst, long dstIdx, long numElements) {
    Object dstArray = dst.getJavaArray();
    Class<?> dstClass = dstArray.getClass();
    if (!src.isAllocated()) {
      throw new IllegalStateException("Source array is not allocated");
    }
    if (!dstClass.isArray()) {
      throw new IllegalArgumentException(dstClass + " is not an array");
    }

    // The Java array's element size must equal the native increment, so one byte count serves both
    // sides. For example, for long[] with dstIdx 2 and 5 elements, the copy writes 40 bytes
    // starting at base + 16.
    int arrayIndexScale = UNSAFE.arrayIndexScale(dstClass);
    if (arrayIndexScale != src.getIncrement()) {
      throw new IllegalArgumentException(
          "Incompatible array types: " + src.getClass() + " and " + dstArray.getClass()
      );
    }

    long srcAddress = src.getAddressOf(srcIdx);
    long dstAddress = UNSAFE.arrayBaseOffset(dstClass) + (arrayIndexScale * dstIdx);
    long numCopyBytes = (arrayIndexScale * numElements);
    // A null source base makes srcAddress absolute, while the destination is addressed relative to
    // the Java array.
    UNSAFE.copyMemory(null, srcAddress, dstArray, dstAddress, numCopyBytes);
  }

  /**
   * Copies the contents of an {@link JavaArray} to a {@link UnsafeArray}
   *
   * @param src         the source array
   * @param srcIdx      the source index
   * @param dst         the destination array
   * @param dstIdx      the destination index
   * @param numElements the length of the copy
   */
  public static void arrayCopy(JavaArray<?> src, long srcIdx, UnsafeArray dst, long dstIdx, long numElements) {
    Object srcArray = src.getJavaArray();
    Class<?> srcClass = srcArray.getClass();
    if (!srcClass.isArray()) {
      throw new IllegalArgumentException(srcClass + " is not an array");
    }
    if (!dst.isAllocated()) {
      throw new IllegalStateException("Destination array is not allocated");
    }

    // The element sizes must match as in the reverse copy. Here the Java array is the base object
    // and srcAddress is its element offset.
    int arrayIndexScale = UNSAFE.arrayIndexScale(srcClass);
    if (arrayIndexScale != dst.getIncrement()) {
      throw new IllegalArgumentException(
          "Incompatible array types: " + srcArray.getClass() + " and " + dst.getClass()
      );
    }

    long srcAddress = UNSAFE.arrayBaseOffset(srcClass) + (arrayIndexScale * srcIdx);
    long dstAddress = dst.getAddressOf(dstIdx);
    long numCopyBytes = arrayIndexScale * numElements;
    UNSAFE.copyMemory(srcArray, srcAddress, null, dstAddress, numCopyBytes);
  }

  /**
   * Computes the hash value of the elements in a given range of a memory area
   *
   * @param baseObj   the base object for the address (e.g. an array)
   * @param offset    the offset
   * @param increment the size of one element when storing it in native memory
   * @param length    the number of elements
   * @return the hash value
   */
  private static int memoryRangeHash(Object baseObj, long offset, long increment, long length) {
    // The bytes are split so that the long loop never reads past the range. For example, 10
    // elements of 4 bytes make 40 bytes: the first (10 % 8) * 4 = 8 are hashed byte by byte, then
    // the remaining 32 as four longs. The remaining byte count is always a multiple of 8.
    long endOffset = offset + (length * increment);
    long preComputeLength = length % SIZE_OF_Long;
    long endPreComputeEndOffset = offset + (preComputeLength * increment);

    // This combines values with 31 * h in the manner of Arrays.hashCode. It works on raw bytes, so
    // floats equal by value but different in bits, such as 0.0 and -0.0, hash differently. That
    // matches the bitwise comparison in memoryRangeEquals.
    int h = 1;
    while (offset < endPreComputeEndOffset) {
      byte val = UNSAFE.getByte(baseObj, offset);
      h = 31 * h + val;
      ++offset;
    }

    while (offset < endOffset) {
      long val = UNSAFE.getLong(baseObj, offset);
      // This folds the 64-bit word to an int the same way Long.hashCode does.
      int hash = (int) (val ^ (val >>> 32));
      h = 31 * h + hash;
      offset += SIZE_OF_Long;
    }
    return h;
  }

  /**
   * Returns true if the two memory areas are equal
   *
   * @param baseObj1 the first base object for the address (e.g. an array)
   * @param baseObj2 the second base object for the address (e.g. an array)
   * @param offset1  the offset into the first memory area
   * @param offset2  the offset into the second memory area
   * @param size     the number of elements (each with an {@code increment} of bytes)
   * @param increment the size of one element when storing it in native memory
   * @return true if the memory areas contain the same data, false otherwise
   */
  private static boolean memoryRangeEquals(
      Object baseObj1, Object baseObj2, long offset1, long offset2, long increment, long size
  ) {
    long end1 = offset1 + (size * increment);
    // A range compared with itself is equal without reading memory.
    if (baseObj1 == baseObj2 && offset1 == offset2) {
      return true;
    }

    // The split is the same as in memoryRangeHash: the leading remainder bytes are compared
    // singly, then the rest as 8-byte words.
    long preComputeLength = size % SIZE_OF_Long;
    long end1PreComputeEnd = offset1 + (preComputeLength * increment);
    while (offset1 < end1PreComputeEnd) {
      if (UNSAFE.getByte(baseObj1, offset1) != UNSAFE.getByte(baseObj2, offset2)) {
        return false;
      }
      ++offset1;
      ++offset2;
    }

    while (offset1 < end1) {
      if (UNSAFE.getLong(baseObj1, offset1) != UNSAFE.getLong(baseObj2, offset2)) {
        return false;
      }
      offset1 += 8;
      offset2 += 8;
    }
    return true;
  }

  /**
   * Computes the hash value of the elements in a given range of an {@link UnsafeArray}
   *
   * @param array  the array
   * @param offset the offset
   * @param length the number of elements (each with the size of the array increment)
   * @return the hash value
   */
  public static int hashArray(UnsafeArray array, long offset, long length) {
    // A null array hashes to 0.
    if (array == null) {
      return 0;
    }
    if (!array.isAllocated()) {
      throw new IllegalStateException("Array is not allocated");
    }

    // The range may end exactly at the array length, but not beyond it.
    if (offset + length > array.length()) {
      throw new IllegalArgumentException(offset + length + " > " + array.length());
    }
    long increment = array.getIncrement();
    long startOffset = array.getAddressOf(offset);
    return memoryRangeHash(null, startOffset, increment, length);
  }

  /**
   * Computes the hash value of the elements in a given range of a {@link JavaArray}
   *
   * @param array  the array
   * @param offset the offset
   * @param length the number of elements (each with the size of the array component type)
   * @return the hash value
   */
  public static int hashArray(JavaArray<?> array, long offset, long length) {
    if (array == null) {
      return 0;
    }
    if (offset + length > array.length()) {
      throw new IllegalArgumentException(offset + length + " > " + array.length());
    }

    Object javaArray = array.getJavaArray();
    Class<?> javaArrayClass = javaArray.getClass();
    long increment = UNSAFE.arrayIndexScale(javaArrayClass);
    // The start is the array's base offset plus offset elements of increment bytes each.
    long startOffset = UNSAFE.arrayBaseOffset(javaArrayClass) + (increment * offset);

    return memoryRangeHash(javaArray, startOffset, increment, length);
  }

  /**
   * Returns true if two parts of {@link UnsafeArray}s are equal
   *
   * @param array1 the first array
   * @param array2 the second array
   * @param offset the offset
   * @param length the length of the part (in number of elements)
   * @return true if the parts are equal, false otherwise
   */
  public static boolean arrayRangeEquals(UnsafeArray array1, UnsafeArray array2, long offset, long length) {
    if (array1.getClass() != array2.getClass()) {
      throw new IllegalArgumentException("Incompatible array types: " + array1.getClass() + " and " + array2.getClass());
    }
    if (!array1.isAllocated() || !array2.isAllocated()) {
      throw new IllegalStateException("Both arrays need to be allocated");
    }

    // Arrays of different lengths count as unequal even if the requested ranges hold the same
    // data.
    if (array1.length() != array2.length()) {
      return false;
    }

    if (offset + length > array1.length()) {
      throw new IllegalArgumentException(offset + length + " > " + array1.length());
    }

    // Both ranges start at the same element offset.
    long array1Address = array1.getAddressOf(offset);
    long array2Address = array2.getAddressOf(offset);
    long increment = array1.getIncrement();
    return memoryRangeEquals(null, null, array1Address, array2Address, increment, length);
  }

  /**
   * Returns true if two parts of {@link JavaArray}s are equal
   *
   * @param array1 the first array
   * @param array2 the second array
   * @param offset the first offset
   * @param length the length of the part (in number of elements)
   * @return true if the parts are equal, false otherwise
   */
  public static boolean arrayRangeEquals(JavaArray<?> array1, JavaArray<?> array2, long offset, long length) {
    if (array1.getClass() != array2.getClass()) {
      throw new IllegalArgumentException("Incompatible array types: " + array1.getClass() + " and " + array2.getClass());
    }

    if (array1.length() != array2.length()) {
      return false;
    }

    if (offset + length > array1.length()) {
      throw new IllegalArgumentException(offset + length + " > " + array1.length());
    }
    Object array1Array = array1.getJavaArray();
    Class<?> array1Class = array1Array.getClass();
    Object array2Array = array2.getJavaArray();
    Class<?> array2Class = array2Array.getClass();
    int arrayIndexScale = UNSAFE.arrayIndexScale(array1Class);
    // The element size of the first array is used for both, which the class check above requires
    // to be compatible.
    long array1Address = UNSAFE.arrayBaseOffset(array1Class) + (arrayIndexScale * offset);
    long array2Address = UNSAFE.arrayBaseOffset(array2Class) + (arrayIndexScale * offset);
    return memoryRangeEquals(array1Array, array2Array, array1Address, array2Address, arrayIndexScale, length);
  }

  /**
   * Allocates a memory area with the specified size in bytes
   *
   * @param bytes the size of the allocated memory in bytes (must be &gt; 0)
   * @return a pointer to the allocated memory area
   */
  public static long allocateMemory(long bytes) {
    return allocateMemory(bytes, false);
  }

  /**
   * Allocates a memory area with the specified size in bytes
   *
   * @param bytes            the size of the allocated memory in bytes (must be &gt; 0)
   * @param initializeToZero whether to initialize the allocated memory to 0
   * @return a pointer to the allocated memory area
   */
  public static long allocateMemory(long bytes, boolean initializeToZero) {
    // init must run before any allocation or free. The assert only fires with assertions enabled;
    // otherwise the null allocator throws NullPointerException.
    assert allocator != null : "UnsafeUtils need to be initialized first";
    return allocator.allocateMemory(bytes, initializeToZero);
  }

  /**
   * Returns the number of bytes used in Java off-heap memory
   *
   * @return the number of bytes used in Java off-heap memory
   */
  public static long getOffHeapSize() {
    return OFF_HEAP_SIZE.get();
  }

  /**
   * Returns the number of bytes that can still be allocated in Java off-heap memory
   *
   * @return the number of bytes that can still be allocated in Java off-heap memory
   */
  public static long getAvailableOffHeapMemory() {
    assert allocator != null : "UnsafeUtils need to be initialized first";
    // The allocator's maximum is in megabytes and is converted to bytes before the bytes in use
    // are subtracted.
    return MemoryUnit.MEGABYTE.toBytes(allocator.getMaxOffHeapSize()) - getOffHeapSize();
  }

  /**
   * Returns the maximum number of bytes that can be allocated in Java off-heap memory
   *
   * @return the number of bytes that can be allocated in Java off-heap memory
   */
  public static long getMaxOffHeapMemory() {
    assert allocator != null : "UnsafeUtils need to be initialized first";
    return MemoryUnit.MEGABYTE.toBytes(allocator.getMaxOffHeapSize());
  }

  /**
   * Frees the native memory starting at the specified address with the specified size in bytes
   *
   * @param address a memory block previously returned from one of the {@link #allocateMemory(long)} methods
   * @param bytes   the size of the allocated memory block
   */
  public static void freeMemory(long address, long bytes) {
    assert allocator != null : "UnsafeUtils need to be initialized first";
    allocator.freeMemory(address, bytes);
  }

  /**
   * Initializes the memory to 0
   *
   * @param startAddress the address in native memory
   * @param length       the number of elements
   * @param typeSize     the size of the data type when stored in native memory
   */
  public static void initializeMemory(long startAddress, long length, long typeSize) {
    // The size in bytes is length * typeSize. For example, 100 elements of 8 bytes clear 800
    // bytes.
    UNSAFE.setMemory(startAddress, length * typeSize, (byte) 0);
  }

  /**
   * Copies a specified number of bytes from a source address to a destination address in native memory
   *
   * @param sourceAddress      the source address
   * @param destinationAddress the destination address
   * @param byteCount          the number of bytes to copy
   */
  public static void copyMemory(long sourceAddress, long destinationAddress, long byteCount) {
    // A type size of 1 makes the element count a byte count.
    copyMemory(sourceAddress, destinationAddress, byteCount, 1L);
  }

  /**
   * Copies a specified number of elements from a source address to a destination address in native memory
   *
   * @param sourceAddress      the source address
   * @param destinationAddress the destination address
   * @param elementCount       the number of elements to copy
   * @param typeSize           the size of the data type when stored in native memory
   */
  public static void copyMemory(long sourceAddress, long destinationAddress, long elementCount, long typeSize) {
    UNSAFE.copyMemory(sourceAddress, destinationAddress, elementCount * typeSize);
  }

  /**
   * Atomically decreases the amount of off-heap space by the given value
   *
   * @param bytes the number of bytes to free-up
   * @return the new amount of off-heap space
   */
  public static long decreaseUsedOffHeapSpace(long bytes) {
    // This pairs with increaseUsedOffHeapSpace; pass the same byte count that was reserved.
    return OFF_HEAP_SIZE.addAndGet(-bytes);
  }

  /**
   * Atomically increases the amount of off-heap space by the given value.
   *
   * @param bytes          the number of bytes to allocate
   * @param maxOffHeapSize the maximum off-heap size in megabytes
   * @return the new amount of off-heap space
   * @throws OutOfMemoryError if not enough off heap memory is available
   */
  public static long increaseUsedOffHeapSpace(long bytes, long maxOffHeapSize) {
    // maxOffHeapSize is in megabytes, and 1048576 is 1024 * 1024 bytes. For example, 2 MB gives a
    // cap of 2,097,152 bytes.
    long maxOffHeapMemorySize = 1048576L * maxOffHeapSize;
    long old;
    long newValue;
    // The limit is checked before the compare-and-set, so this method never moves the counter past
    // the cap. If old is 2,000,000, bytes is 100,000 and the cap is 2,097,152, the new total of
    // 2,100,000 throws and the counter stays unchanged.
    do {
      old = OFF_HEAP_SIZE.get();
      newValue = old + bytes;
      if (newValue > maxOffHeapMemorySize) {
        long oldMegaBytes = MemoryUnit.BYTE.toMegabytes(old);
        long bytesMegaBytes = MemoryUnit.BYTE.toMegabytes(bytes);
        String message = ErrorMessages.getMessage(
            "OFF_HEAP_SIZE_EXCEEDED",
            new Object[] {
                maxOffHeapSize,
                oldMegaBytes,
                old,
                bytesMegaBytes,
                bytes
            }
        );
        throw new OutOfMemoryError(message);
      }
    } while (!OFF_HEAP_SIZE.weakCompareAndSet(old, newValue));
    return newValue;
  }
}
