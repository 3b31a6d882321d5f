package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Utility for getting the array object inside a {@link java.util.concurrent.CopyOnWriteArrayList
 * CopyOnWriteArrayList}.
 * 
 */
public final class UnsafeCOWList {

    /**
     * Offset within the list of the array field.
     */
    private static final long ARRAY_FO;

    private UnsafeCOWList() {
        // Empty.
    }

    public static Object[] getArray(CopyOnWriteArrayList<?> list) {
        // A volatile read, matching the list's own volatile array field. The array returned is the
        // list's live storage and must not be modified.
        return (Object[]) UnsafeAccess.UNSAFE.getObjectVolatile(list, ARRAY_FO);
    }

    static {
        try {
            // The field is resolved once by name. If the field is absent, class initialization
            // fails.
            final Field arrayField =
                CopyOnWriteArrayList.class.getDeclaredField("array");
            ARRAY_FO = UnsafeAccess.UNSAFE.objectFieldOffset(arrayField);
        }
        catch (NoSuchFieldException e) {
            throw new RuntimeException(e);
        }
    }

}
