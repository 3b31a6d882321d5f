package com.dortaria.diffusion.datatype.mqtt;

import net.jcip.annotations.Immutable;

/**
 * A value read as MQTT UTF-8 text: the UTF-8 encoded bytes of the value's
 * text form, as an MQTT PUBLISH payload carries them.
 */
@Immutable
public final class MQTTUTF8 {

    private final byte[] theBytes;

    /**
     * Constructor.
     *
     * @param utf8Bytes the UTF-8 encoded text
     */
    public MQTTUTF8(byte[] utf8Bytes) {
        theBytes = utf8Bytes;
    }

    /**
     * @return the UTF-8 encoded text; the array is not copied
     */
    public byte[] toByteArrayInternal() {
        return theBytes;
    }
}
