/*
 * Writes the accepting side's reply to a connect request onto an NIO channel. The reply is a
 * protocol header, a response code byte, the local message length size as one byte, data items
 * separated by byte 2, and a zero terminator. Success uses code 105 for a reconnection and 100
 * otherwise, matching the two codes readConnectResponse accepts. A failure reply carries the
 * caller's code with no data, and its write errors are only logged at debug level.
 */
package com.dortaria.diffusion.comms.tcp;

import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.comms.connection.ConnectionProtocol;
import com.dortaria.diffusion.comms.connection.InboundHandshake;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.message.MessageUtils;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TCPInboundHandshake implements InboundHandshake {

    private static final Logger LOG = LoggerFactory.getLogger(TCPInboundHandshake.class);

    private final NIOBufferedChannel theChannel;

    public TCPInboundHandshake(NIOBufferedChannel channel) {
        theChannel = channel;
    }
    
    /**
     * A true reconnected flag selects 105; false selects 100.
     */
    @Override
    public void writeConnectedResponse(boolean reconnected, String... data) throws ConnectionException {
        if (reconnected) {
            writeResponse((byte) 105, data);
        }
        else {
            writeResponse((byte) 100, data);
        }
    }

    @Override
    public void writeConnectFailedResponse(byte responseCode) {
        try {
            // An empty string adds no data bytes, so the reply ends right after the length size
            // byte.
            writeResponse(responseCode, "");
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Unable to write connect failed response {}", ex);
            }
        }
    }

    private void writeResponse(byte response, String... data) throws ConnectionException {
        try {  
            // Overflow of the 2048-byte buffer surfaces as NIOException from formatting and is
            // then rewrapped as ConnectionException.
            ByteBuffer buffer = ByteBuffer.allocate(2048);
            formatConnectionResponse(buffer, response, data);
            theChannel.write(buffer);
        }
        catch (Throwable ex) {
            throw new ConnectionException("Unable to write connection response", ex);
        }
    }

    private void formatConnectionResponse(ByteBuffer buffer, byte response, String... data) throws NIOException {
        try {
            // Write the protocol header           
            ConnectionProtocol.putProtocolHeader(buffer);
            
            // Now write the message part
            
            // Write the response byte
            buffer.put(response);
            
            // The length size is cast to one byte, which the client reads back as its fourth reply
            // byte.
            buffer.put((byte) MessageUtils.getMessageLengthSize());
            
            boolean delimiter = false;
            // A null array writes no data. Null items inside it are not skipped: getBytes on one
            // throws, and the catch wraps that as NIOException.
            if (data != null) {
                for (String dataItem : data) {
                    if (delimiter) {
                        buffer.put((byte) 2);
                    }
                    else {
                        delimiter = true;
                    }
                    
                    buffer.put(dataItem.getBytes("UTF-8"));
                }
            }
    
            // Done
            buffer.put((byte) 0);
            // flip leaves the buffer ready for the channel write.
            buffer.flip();
        }
        catch (Throwable ex) {
            throw new NIOException("Unable to format connection response", ex);
        }
    }
    
}
