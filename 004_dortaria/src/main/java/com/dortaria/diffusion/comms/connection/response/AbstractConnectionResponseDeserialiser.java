package com.dortaria.diffusion.comms.connection.response;

import com.dortaria.diffusion.io.bytebuffer.serialisation.AbstractByteBufferDeserialiser;
import com.dortaria.diffusion.io.bytebuffer.serialisation.DeserialisationException;

/**
 * Common response deserialisation.
 *
 */
abstract class AbstractConnectionResponseDeserialiser extends AbstractByteBufferDeserialiser<ConnectionResponse> {

    /**
     * Convert a byte into a response code.
     *
     * @param responseCode the encoded response code
     * @return the response code
     * @throws DeserialisationException if the code is unknown
     */
    protected static final ResponseCode convertResponseCode(byte responseCode)
        throws DeserialisationException {
        // fromByte reports an unknown byte as IllegalArgumentException. It is rewrapped, keeping
        // the cause, so every deserialiser reports a bad code through the checked
        // DeserialisationException only.
        try {
            return ResponseCode.fromByte(responseCode);
        } catch (IllegalArgumentException ex) {

            throw new DeserialisationException("Unknown response code", ex);
        }
    }
    
}
