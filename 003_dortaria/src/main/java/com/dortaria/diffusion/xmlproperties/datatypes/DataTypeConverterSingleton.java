package com.dortaria.diffusion.xmlproperties.datatypes;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Holds the shared vendor specific {@link DataTypeConverter}.
 */
@ThreadSafe
public final class DataTypeConverterSingleton {

    /**
     * The current vendor specific data type converter.
     */
    @GuardedBy("class-name.class")
    private static DataTypeConverter instance;

    /**
     * Private constructor
     */
    private DataTypeConverterSingleton() {

    }

    /**
     * Sets the vendor specific data type converter.
     *
     * @param newInstance - a vendor specific data type converter.
     */
    public static void set(final DataTypeConverter newInstance) {
        // This replaces any earlier converter, and adapters that read afterwards use the new one.
        // It must be called before any adapter unmarshals, because get() returns null until then.
        instance = newInstance;
    }

    /**
     * @return the current vendor specific data type converter.
     */
    static DataTypeConverter get() {
        // Package-private, so only the datatypes adapters read it. Null if set was never called.
        return instance;
    }
}
