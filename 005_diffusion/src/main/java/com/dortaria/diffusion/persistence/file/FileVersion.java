package com.dortaria.diffusion.persistence.file;

/**
 * Enum to denote versions of the file format.
 */
public enum FileVersion {

    /**
     * These int values are written into file headers and define the ordering used by the
     * comparison methods.
     */
    UNKNOWN_VERSION(0), VERSION_1(1), VERSION_2(2), VERSION_3(3), VERSION_4(4), VERSION_5(5), VERSION_6(6), VERSION_7(7);

    /**
     * The current (latest) version
     */
    public static final FileVersion CURRENT_VERSION = VERSION_7;

    private int value;

    FileVersion(int value) {
        this.value = value;
    }

    /**
     * @return value
     */
    public int asInt() {
        return value;
    }

    /**
     * @param other The other FileVersion
     * @return whether this FileVersion comes before the given one
     */
    public boolean isEarlierThan(final FileVersion other) {
        return value < other.value;
    }

    /**
     * @param other The other FileVersion
     * @return whether this FileVersion comes after the given one
     */
    public boolean isLaterThan(final FileVersion other) {
        return value > other.value;
    }

    /**
     * @param other The other FileVersion
     * @return whether this FileVersion is the same as or comes after the given one
     */
    public boolean isAtLeast(final FileVersion other) {
        return !isEarlierThan(other);
    }

    /**
     * Translate an int value into a FileVersion
     * @param version The version as an int
     * @return the FileVersion enum representing the given version value
     */
    public static FileVersion fromInt(int version) {
        // Only 1..CURRENT_VERSION are valid. VERSIONS is indexed by version minus 1, so 3 gives
        // VERSIONS[2], which is VERSION_3. Adding a version needs a new constant, a VERSIONS entry
        // and a new CURRENT_VERSION.
        if (version >= VERSION_1.asInt() && version <= CURRENT_VERSION.asInt()) {
            return VERSIONS[version - 1];
        }
        return UNKNOWN_VERSION;
    }

    /**
     * Order must match the int values, starting at VERSION_1, because fromInt indexes by value.
     */
    private static final FileVersion[] VERSIONS = new FileVersion[] {
        VERSION_1,
        VERSION_2,
        VERSION_3,
        VERSION_4,
        VERSION_5,
        VERSION_6,
        VERSION_7
    };
}
