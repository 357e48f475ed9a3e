/*
 * Keeps one string per index as a native pointer in an UnsafeLongArray. A pointer of 0 stands for
 * null, and any other value comes from UnsafeUtils.storeString or cloneString. get decodes the
 * pointer, and set frees the old string before storing the new one. clone deep-copies every
 * string, and doFree frees each string before freeing the pointer array itself.
 */
package oracle.pgx.runtime.util.arrays.unsafe;

import oracle.pgx.runtime.util.AbstractSynchronizedMemoryResource;
import oracle.pgx.runtime.util.UnsafeUtils;
import oracle.pgx.runtime.util.arrays.GenericArray;
import oracle.pgx.runtime.util.arrays.Initialize;

public class UnsafeStringArray extends AbstractSynchronizedMemoryResource implements UnsafeArray, GenericArray<String> {
	private final UnsafeLongArray pointers;

	UnsafeStringArray(long size, UnsafeDataStructureFactory unsafeArrayFactory) {
		// ZERO_INIT makes every slot start as a null string.
		pointers = new UnsafeLongArray(size, Initialize.ZERO_INIT, unsafeArrayFactory);
	}

	UnsafeStringArray(String[] array, UnsafeDataStructureFactory unsafeArrayFactory) {
		// NO_INIT is enough because the loop below writes every slot.
		pointers = new UnsafeLongArray(array.length, Initialize.NO_INIT, unsafeArrayFactory);
		for (int i = 0; i < array.length; i++) {
			long pointer = UnsafeUtils.storeString(array[i]);
			pointers.set(i, pointer);
		}
	}

	UnsafeStringArray(UnsafeStringArray other) {
		pointers = other.pointers.getDataStructureFactory().allocateLongArray(other.length(), Initialize.NO_INIT);
		for (long i = 0; i < other.length(); i++) {
			// Each string is duplicated, so the two arrays own separate copies and freeing one
			// leaves the other readable.
			long pointer = UnsafeUtils.cloneString(other.pointers.get(i));
			pointers.set(i, pointer);
		}
	}

	@Override
	public long getBaseAddress() {
		return pointers.getBaseAddress();
	}

	@Override
	public String get(long idx) {
		long pointer = pointers.get(idx);
		if (pointer == 0) {
			// null value
			return null;
		}
		return UnsafeUtils.readString(pointer);
	}

	@Override
	public void set(long idx, String value) {
		long pointer = pointers.get(idx);
		// The previous string is released first so that overwriting a slot does not leave it
		// allocated.
		if (pointer != 0) {
			UnsafeUtils.freeString(pointer);
		}
		if (value == null) {
			pointer = 0;
		} else {
			pointer = UnsafeUtils.storeString(value);
		}
		pointers.set(idx, pointer);
	}

	@Override
	public long length() {
		return pointers.length();
	}

	@Override
	public Class<?> getElementType() {
		return String.class;
	}

	public void fill(String val, long fromIndex, long toIndex) {
		for (long i = fromIndex; i < toIndex; i++) {
			set(i, val);
		}
	}

	@Override
	public UnsafeStringArray clone() {
		return new UnsafeStringArray(this);
	}

	@Override
	protected void doFree() {
		// free the stored strings, then the pointer array
		for (long i = 0; i < this.length(); i++) {
			long pointer = pointers.get(i);
			UnsafeUtils.freeString(pointer);
		}
		pointers.free();
	}

	@Override
	public long getAllocatedBytes() {
		// This counts only the pointer array, not the bytes of the stored strings.
		return pointers.getAllocatedBytes();
	}

	@Override
	public long getSizeInBytes() {
		return getAllocatedBytes();
	}

	@Override
	public String get(long idx, Class<String> expectedClass) {
		// expectedClass is not consulted, and the result is always a String or null.
		return this.get(idx);
	}

	@Override
	public long getAddressOf(long idx) {
		return pointers.getAddressOf(idx);
	}

	@Override
	public long getIncrement() {
		return pointers.getIncrement();
	}

	@Override
	public Class<String> getGenericClass() {
		return String.class;
	}

}
