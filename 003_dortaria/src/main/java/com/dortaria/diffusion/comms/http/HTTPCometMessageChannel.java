package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.webserver.HTTPResponse;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelState;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class HTTPCometMessageChannel extends HTTPCallbackMessageChannel {

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPCometMessageChannel.class);

    /**
     * True if this message channel has received a new poll request since the last message was sent
     */
    private boolean thisIsNewPollRequest = false;

    /**
     * The number of bytes written so far in this message sequence
     */
    private long theNumberOfBytesWritten = 0L;

    /**
     * Buffer used when closing chunked channel
     */
    private final ByteBuffer theEndChunkBuffer = ByteBuffer.wrap(HTTPConstants.END_OF_CHUNK_BYTES);

    /**
     * The number of bytes to send before switching to a new poll request
     */
    private final int theCometBytesBeforeNewPoll;

    /**
     * The padding to add to the first response of a Comet poll
     */
    private final int theCometInitialPaddingSize;

    /**
     * @param capabilities the connection capabilities
     * @param clientServiceConfig the client service config
     * @param connectionRequest the connection request
     * @param outputBuffers the output buffers
     */
    public HTTPCometMessageChannel(ConnectionCapabilities capabilities,
                                   ClientServiceConfig clientServiceConfig,
                                   HTTPRequestImpl connectionRequest,
                                   ThreadLocalBuffers outputBuffers) {
        super(capabilities, clientServiceConfig, connectionRequest, outputBuffers);
        theCometBytesBeforeNewPoll = clientServiceConfig.getCometBytesBeforeNewPoll();
        theCometInitialPaddingSize = clientServiceConfig.getCometInitialMessagePadding();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.comms.http.HTTPMessageChannel#getPacketOverhead()
     */
    @Override
    public int getPacketOverhead() {
        return 200 * 1;
    }

    /**
     * Write the message unchanged into the output buffer.
     * 
     * @param messageBuffer the message buffer
     * @param outputBuffer the output buffer
     * @param first whether this is the first message in the buffer
     * @throws MessageException when there is a problem writing the message to the output buffer
     */
    @Override
    protected void writeMessageToBuffer(ByteBuffer messageBuffer,
                                        ByteBuffer outputBuffer,
                                        boolean first) throws MessageException {
        outputBuffer.put(messageBuffer);
    }

    /**
     * Ensures the first reply for this poll request is padded to the minimum length
     * 
     * @param messagesBuffer The messages buffer
     * @param outputBuffer The output buffer
     * 
     * @throws IOException If there is a problem formatting the messages buffer
     */
    @Override
    protected void formatForHTTP(ByteBuffer messagesBuffer, ByteBuffer outputBuffer) throws IOException {

        if (thisIsNewPollRequest) {
            HTTPResponse response = new HTTPResponse();

            if (messagesBuffer.position() < theCometInitialPaddingSize) {
                int paddingLength = theCometInitialPaddingSize - messagesBuffer.position();

                // Ensure that we're padding to multiples of 4
                paddingLength += (4 - (paddingLength % 4));

                byte[] padding = new byte[paddingLength];
                Arrays.fill(padding, (byte) 0);

                // Add the padding after the messages
                messagesBuffer.put(padding);
            }

            response.setMimeType("text/plain");
            response.setChunkedEncoding();
            response.setNoCache();

            messagesBuffer.flip();

            response.setBody(messagesBuffer);

            response.populateResponseBuffer(outputBuffer);

            // Set this to false so that subsequent calls don't perpetuate header padding
            thisIsNewPollRequest = false;
        }
        else {
            messagesBuffer.flip();

            int limit = messagesBuffer.limit();

            outputBuffer.put(Integer.toHexString(limit).getBytes());
            outputBuffer.put(HTTPConstants.CRLF);
            outputBuffer.put(messagesBuffer);
            outputBuffer.put(HTTPConstants.CRLF);
        }

        outputBuffer.flip();
    }

    /**
     * Set the state of the channel to {@link MessageChannelState#IDLE} or close the channel if abort is true.
     * 
     * @param bytesWritten the number of bytes written
     * @param abort if true, close the channel; if false, set the channel state to IDLE
     */
    @Override
    public void writeBufferComplete(int bytesWritten, boolean abort) {
        if (abort) {
            // Abort this buffer by closing the channel.
            close(MessageChannelClosedReason.LOCAL_CLOSE_REQUESTED, null);
        }
        else {
            if (theNumberOfBytesWritten < theCometBytesBeforeNewPoll) {
                changeState(MessageChannelState.IDLE);
            }
            else {
                // We've not yet received the next pollRequest
                // (we allow the underlying channel to be closed by the VM
                // - setting readyForEOF to true will suppress A LOT of expected error logging)
                getChannel().setReadyForEOF(true);
                if (LOG.isTraceEnabled()) {
                    LOG.trace("{}: Channel state remains BUSY until next poll request.", getChannel().toString());
                }
            }
        }
    }

    @Override
    protected void writeHttpPostamble(ByteBuffer outputBuffer) {
        // Update the number of bytes written
        theNumberOfBytesWritten += (long) outputBuffer.remaining();

        if (theNumberOfBytesWritten >= theCometBytesBeforeNewPoll) {
            // Remember the end of the currently written data
            int messageEnd = outputBuffer.limit();

            // Increase the limit to allow the end chunk bytes to be added
            outputBuffer.limit(outputBuffer.limit() + theEndChunkBuffer.remaining());

            // Set the position back to the end of the data
            outputBuffer.position(messageEnd);

            // Write the end chunk bytes into the buffer
            outputBuffer.put(theEndChunkBuffer);

            // Rewind the end chunk buffer so it can be written again
            theEndChunkBuffer.rewind();

            outputBuffer.flip();
        }
    }

    /**
     * Replaces the old poll request with a new poll request, which will now become the last poll request (the most
     * recently held open request).
     * 
     * @param connectionHandler the connection handler
     * 
     * @param request the new poll request
     */
    @Override
    public synchronized void setLastPollRequest(HTTPConnectionHandler connectionHandler, HTTPRequestImpl request) {
        // Reset the number of bytes written as this is a request to poll
        theNumberOfBytesWritten = 0;

        // Set this flag so that the next time the output buffer is formatted for HTTP it is added as a new poll request
        // response, not a subsequent poll request response
        thisIsNewPollRequest = true;

        super.setLastPollRequest(connectionHandler, request);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.comms.message.MessageChannel#getTimeoutBuffer()
     */
    @Override
    public ByteBuffer getTimeoutBuffer() {
        // There is no timeout buffer used for a COMET message channel
        return null;
    }
}
