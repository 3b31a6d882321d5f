package com.dortaria.diffusion.utils;

import com.dortaria.diffusion.utils.unsafe.UnsafeAccess;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This Utility allows for any {@link CopyOnWriteArrayList} to be traversed without creating an Iterator.
 */
public final class COWListForEach {
    private static final long ARRAY_OFFSET;

    static {
        try {
            // Looks up the list's private field "array" by name. If that field is absent, class
            // initialisation fails and every use of this class fails with it.
            ARRAY_OFFSET = UnsafeAccess.UNSAFE.objectFieldOffset(CopyOnWriteArrayList.class.getDeclaredField("array"));
        } catch (final Exception e) {
            throw new RuntimeException(e);
        }
    }

    private COWListForEach() {
    }

    /**
     * Define the operation to perform on each element in a {@link CopyOnWriteArrayList}
     *
     * @param <E>
     *            the type of element for the {@link CopyOnWriteArrayList}
     */
    public interface ForEachFunction<E> {
        /**
         * @param item
         *            for each item
         */
        void call(E item);
    }

    /**
     * If clients need to perform an operation on all items in a {@link CopyOnWriteArrayList} use this method rather
     * than using an iterator.
     *
     * @param list
     *            to read
     * @param function
     *            to provide a method to be called for each item
     * @param <E>
     *            the element in the list
     */
    public static <E> void forEach(final CopyOnWriteArrayList<E> list, final ForEachFunction<E> function) {
        // Takes one snapshot of the backing array. Adds or removes made during the loop replace
        // the list's array and are not seen by this iteration.
        final E[] array = (E[]) getArray(list);
        for (int i = 0; i < array.length; i++) {
            function.call(array[i]);
        }
    }

    /**
     * Acquires the current array of the {@link CopyOnWriteArrayList} this is useful so you don't need to keep calling
     * {@link CopyOnWriteArrayList#get}.
     *
     * @param list
     *            to acquire array from
     * @return the current array from the list
     */
    public static Object[] getArray(final CopyOnWriteArrayList list) {
        // A volatile read, so the most recently published array is returned. This is the list's
        // live backing array, so callers must only read it.
        return (Object[]) UnsafeAccess.UNSAFE.getObjectVolatile(list, ARRAY_OFFSET);
    }
}
