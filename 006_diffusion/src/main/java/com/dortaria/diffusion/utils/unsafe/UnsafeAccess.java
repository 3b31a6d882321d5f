/*
 * Reads the JVM's Unsafe singleton once, during class initialization, through its private static
 * field, and shares it as a constant; a failed lookup makes class initialization fail.
 */
package com.dortaria.diffusion.utils.unsafe;

import java.lang.reflect.Field;

import sun.misc.Unsafe;

/**
 * Access to the JVM's {@link Unsafe} instance.
 */
public final class UnsafeAccess {

    /**
     * The instance.
     */
    public static final Unsafe UNSAFE;

    static {
        try {
            final Field field = Unsafe.class.getDeclaredField("theUnsafe");
            // The field is private, so without this the read below throws IllegalAccessException.
            field.setAccessible(true);
            UNSAFE = (Unsafe) field.get(null);
        }
        catch (ReflectiveOperationException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    private UnsafeAccess() {
    }
}
