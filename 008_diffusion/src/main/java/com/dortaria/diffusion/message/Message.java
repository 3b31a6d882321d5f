package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.math.DiffusionMath;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;

/**
 * A message from a client.
 *
 */
public interface Message {

    /**
     * Computed once when the interface is initialised, so the system property only takes effect at
     * startup.
     */
    int BILLING_MESSAGE_BIT_SHIFT = -1 + DiffusionMath.highestBit(ConfigurationUtils.getIntegerSystemProperty("diffusion.billing_message_divisor", Integer.MIN_VALUE));

    /**
     * @return the size of the body of the message
     */
    int bodySize();

    /**
     * @return the size on the wire when sending to the given connection
     */
    int size(ConnectionInfo connectionInfo);

    /**
     * Write this message to the given buffer.
     *
     * @param buffer the buffer to write to.
     * @param connectionInfo the connection over which this is being sent
     * @throws BufferOverflowException if the message cannot be written to the
     * buffer
     */
    void write(ByteBuffer buffer, ConnectionInfo connectionInfo) throws BufferOverflowException;

    /**
     * Write this message, along with the quasi-http polling header, to the
     * given output stream.
     *
     * @param out the stream to write to.
     * @param connectionInfo the connection over which this is being sent
     * @throws IOException if writing to the stream fails
     */
    void writeWithPollingHeader(OutputStream out, ConnectionInfo connectionInfo) throws IOException;

    /**
     * @return the <i>cost</i> of this message when considering billing.
     */
    default int billedCost() {
        final int bodySize = bodySize();
        return billedCostCalculation(bodySize);
    }

    static int billedCostCalculation(int bodySize) {
        // The cost is always at least 1, even for an empty body. With a shift of 10, a 2500-byte
        // body costs 1 + (2500 >> 10) = 3. Java uses only the low five bits of an int shift
        // distance, so a negative shift acts as (shift & 31).
        return 1 + (bodySize >> BILLING_MESSAGE_BIT_SHIFT);
    }

}
