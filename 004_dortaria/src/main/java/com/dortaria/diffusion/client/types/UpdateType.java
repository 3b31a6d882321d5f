package com.dortaria.diffusion.client.types;

/**
 * Methods of updating a topic.
 */
public enum UpdateType implements ByteEncodedEnum {
    /**
     * The update is for the entire topic value.
     */
    SNAPSHOT(0),
    /**
     * The update is a delta.
     */
    DELTA(1),
    /**
     * The trailing comma and lone semicolon let constants be added without editing existing lines.
     */
    ;

    private final byte theCode;

    private UpdateType(int code) {
        theCode = (byte) code;
    }

    @Override
    public byte getCode() {
        return theCode;
    }
}
