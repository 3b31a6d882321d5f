package com.dortaria.diffusion.cbor.index;

import java.util.Arrays;

/**
 * Functions for manipulating a CBOR index array.
 *
 * The array is a partially filled array in which the end is marked with a
 * {@code null} value. This allows efficient copy and move operations as it
 * avoids the need to load or store a separate value for the length.
 */
final class CborIndexArrayFunctions {

    private CborIndexArrayFunctions() {
        // Nothing to initialise.
    }

    /**
     * Calculate the size of the values stored in the array.
     */
    public static int size(CborIndex[] array) {
        // Scans back from the end to the last non-null slot. This relies on all values being
        // contiguous from index 0 and followed only by nulls.
        for (int i = array.length - 1; i > -1; i--) {
            if (array[i] != null) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Check whether the array holds exactly the given number of values.
     */
    public static boolean isSize(CborIndex[] array, int size) {
        // Only the boundary slots are checked, which relies on the null-terminated layout. For
        // example, size 3 means slot 2 is non-null and slot 3 is null.
        if (size < 0 || size > array.length) {
            return false;
        }
        if (size == 0) {
            return (array.length == 0) || (array[0] == null);
        }
        if (size == array.length) {
            return array[size - 1] != null;
        }
        return (array[size - 1] != null) && (array[size] == null);
    }

    /**
     * Check if an index is in the bounds of the array.
     */
    public static boolean withinBounds(CborIndex[] array, int index) {
        // Slots past the stored values are null, so a non-null check also tests the logical size.
        return index > -1 && index < array.length && array[index] != null;
    }

    /**
     * Append a new index to the end of the array.
     */
    public static CborIndex[] append(CborIndex[] array, CborIndex index) {
        int size = size(array);
        // Grows by doubling with a minimum of 8. For example, length 0 becomes 8 and a full 8
        // becomes 16.
        CborIndex[] ret = size < array.length ? array : Arrays.copyOf(array, Math.max(8, array.length << 1));
        ret[size] = index;
        return ret;
    }

    /**
     * Insert a new index into the array.
     */
    public static CborIndex[] insert(CborIndex[] array, CborIndex index, int i) {
        CborIndex[] ret = ensureCapacity(array);
        // Values from i onwards shift one place right. An empty slot means i is at the end, so
        // there is nothing to move. i must not exceed the current size.
        if (ret[i] != null) {
            System.arraycopy(ret, i, ret, i + 1, size(ret) - i);
        }
        ret[i] = index;
        return ret;
    }

    /**
     * Delete an index from an array.
     */
    public static void delete(CborIndex[] array, int i) {
        // i must refer to a stored value. Later values shift left and the freed last slot is
        // nulled to keep the end marker.
        int end = size(array) - 1;
        System.arraycopy(array, i + 1, array, i, end - i);
        array[end] = null;
    }

    /**
     * Ensure that the array capacity is sufficient to add one further element.
     */
    private static CborIndex[] ensureCapacity(CborIndex[] array) {
        if (array.length == 0) {
            return new CborIndex[8];
        }
        // A null last slot means there is room for at least one more value.
        if (array[array.length - 1] == null) {
            return array;
        }
        return Arrays.copyOf(array, array.length << 1);
    }
}
