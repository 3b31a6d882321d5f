/*
 * Maps the single reconnection request kind to its one-byte code, 2.
 */
package com.dortaria.diffusion.comms.connection;

public enum ConnectionRequestType {

    RECONNECTION_REQUEST(2);

    private final byte value;

    ConnectionRequestType(int v) {
        value = (byte) v;
    }

    public byte asByte() {
        return value;
    }
}
