package com.dortaria.diffusion.utils.unsafe;

/**
 * Unsafe utilities for operating on arrays of objects.
 *
 */
public final class UnsafeRefArray {

    private UnsafeRefArray() {
        // Empty.
    }

    /**
     * The offset of the base of an array object in bytes.
     */
    public static final int ARRAY_BASE_OFFSET =
        UnsafeAccess.UNSAFE.arrayBaseOffset(Object[].class);

    /**
     * The shift that converts an array index into a byte offset, from the
     * size of a reference.
     */
    public static int ARRAY_ELEMENT_SHIFT;

    /**
     * Gets the offset of the element at some position in an array.
     *
     * @param index the array index
     * @return offset in bytes
     */
    public static int offset(final int index) {
        // With 4-byte references and a base of 16, index 3 gives 16 + (3 << 2) = 28. There is no
        // bounds check, so the index must lie within the array.
        return ARRAY_BASE_OFFSET + (index << ARRAY_ELEMENT_SHIFT);
    }

    /**
     * Sets an array element using the normal memory semantics.
     *
     * @param array array to set
     * @param index index in array to set
     * @param element element to put into array
     */
    public static void set(Object[] array, int index, Object element) {
        final long offset = offset(index);
        // A plain store, which gives no ordering or visibility guarantee to other threads.
        UnsafeAccess.UNSAFE.putObject(array, offset, element);
    }

    /**
     * Gets an array element using the normal memory semantics.
     *
     * @param array array to get an element from
     * @param index index in this array
     * @return the retrieved element
     */
    public static Object get(Object[] array, int index) {
        final long offset = offset(index);
        // A plain load, which may see a stale value written by another thread.
        return UnsafeAccess.UNSAFE.getObject(array, offset);
    }

    /**
     * Sets an array element, ensuring that all previous store/write operations
     * have been completed. This provides fast, lazy put with memory effect of
     * volatile but not requiring that the stored value be immediately visible.
     *
     * @param array array to set
     * @param index index in array to set
     * @param element element to put into array
     */
    public static void setOrdered(Object[] array, int index, Object element) {
        final long offset = offset(index);
        // Earlier writes are not reordered past this store, but other threads may see it later
        // than they would see a volatile store.
        UnsafeAccess.UNSAFE.putOrderedObject(array, offset, element);
    }

    /**
     * Sets an array element, using {@code volatile} semantics.
     *
     * @param array array to set
     * @param index index in array to set
     * @param element element to put into array
     */
    public static void setVolatile(Object[] array, int index, Object element) {
        final long offset = offset(index);
        // Full volatile store, visible to volatile reads in other threads, at a higher cost than
        // setOrdered.
        UnsafeAccess.UNSAFE.putObjectVolatile(array, offset, element);
    }

    /**
     * Gets an array element using the {@code volatile} memory semantics.
     *
     * @param array array to get an element from
     * @param index index in this array
     * @return the retrieved element
     */
    public static Object getVolatile(Object[] array, int index) {
        final long offset = offset(index);
        return UnsafeAccess.UNSAFE.getObjectVolatile(array, offset);
    }

    static {
        // The reference size decides the shift: 4-byte references give 2 and 8-byte references
        // give 3.
        final int scale = UnsafeAccess.UNSAFE.arrayIndexScale(Object[].class);
        if (4 == scale) {
            ARRAY_ELEMENT_SHIFT = 2;
        }
        else if (8 == scale) {
            ARRAY_ELEMENT_SHIFT = 3;
        }
        else {
            // Any other size cannot be expressed as a shift, so class initialization fails.
            throw new IllegalStateException("Unknown pointer size");
        }

    }
}
