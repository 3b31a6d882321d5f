package com.dortaria.diffusion.java7;

/**
 * Utilities added to the JDK after Java 7.
 */
public final class Java7 {

    private Java7() {
    }

    /**
     * @return the hash code of the value, as {@link Long#hashCode(long)}
     */
    public static int longHashCode(long value) {
        return (int) (value ^ (value >>> 32));
    }
}
