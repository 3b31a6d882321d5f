package com.dortaria.diffusion.topics.delay.store;

/**
 * The type of a record held by a {@link FileBuffer}.
 */
enum RecordType {
    /** A topic was added. */
    ADD,
    /** A topic was removed. */
    REMOVE,
    /** A topic was updated with a value. */
    UPDATE,
    /** A topic was updated with a delta. */
    DELTA;

    private static final RecordType[] VALUES = values();

    /**
     * @return the code of this type in a record
     */
    byte code() {
        return (byte) ordinal();
    }

    /**
     * @param code the code of a type in a record
     * @return the type
     * @throws IllegalArgumentException if no type has the code
     */
    static RecordType fromCode(byte code) {
        if (code < 0 || code >= VALUES.length) {
            throw new IllegalArgumentException("Unknown record type " + code);
        }
        return VALUES[code];
    }
}
