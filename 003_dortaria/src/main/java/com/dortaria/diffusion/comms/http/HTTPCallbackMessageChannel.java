package com.dortaria.diffusion.comms.http;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.config.ClientServiceConfig;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.comms.connection.ConnectionCapabilities;
import com.dortaria.diffusion.comms.connection.ConnectionException;
import com.dortaria.diffusion.http.HTTPConstants;
import com.dortaria.diffusion.http.HTTPRequestImpl;
import com.dortaria.diffusion.http.HTTPRequestUtils;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.threads.ThreadLocalBuffers;

import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HTTPCallbackMessageChannel extends HTTPMessageChannel {

    /** Logger */
    private static final Logger LOG = LoggerFactory.getLogger(HTTPCallbackMessageChannel.class);

    /**
     * @param capabilities the connection capabilities
     * @param clientServiceConfig the client service config
     * @param connectionRequest the connection request
     * @param outputBuffers the output buffers
     */
    public HTTPCallbackMessageChannel(ConnectionCapabilities capabilities,
                                      ClientServiceConfig clientServiceConfig,
                                      HTTPRequestImpl connectionRequest,
                                      ThreadLocalBuffers outputBuffers) {
        super(capabilities, clientServiceConfig, connectionRequest, outputBuffers);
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
     * Overriden just to add the MESSAGE_TYPE byte to the size of the message
     *
     * @see com.dortaria.diffusion.comms.http.HTTPMessageChannel#messageSpace(java.nio.ByteBuffer)
     */
    @Override
    protected int messageSpace(ByteBuffer messageBuffer) {
        return super.messageSpace(messageBuffer) + 2 - MessageUtils.getStaticHeaderLength();
    }

    /**
     * Writes the message type followed by the message body, preceded by a separator unless it is the first message.
     *
     * @see com.dortaria.diffusion.comms.http.HTTPMessageChannel#writeMessageToBuffer(java.nio.ByteBuffer, java.nio.ByteBuffer,
     *      boolean)
     */
    @Override
    protected void writeMessageToBuffer(ByteBuffer messageBuffer,
                                        ByteBuffer outputBuffer,
                                        boolean first) throws MessageException {
        // If not first we need to write the message separator
        if (!first) {
            outputBuffer.put((byte) 8);
        }
        // Then we write the message type.
        outputBuffer.put(MessageUtils.getMessageType(messageBuffer));
        messageBuffer.position(MessageUtils.getStaticHeaderLength());
        try {
            outputBuffer.put(messageBuffer);
        }
        catch (Throwable ex) {
            throw new MessageException("Error writing Callback messages to HTTP Output Buffer", ex);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.comms.message.MessageChannel#getTimeoutBuffer()
     */
    @Override
    public ByteBuffer getTimeoutBuffer() {
        ByteBuffer buffer = HTTPRequestUtils.NORMAL_RESPONSE.get();
        buffer.rewind();
        return buffer;
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.comms.message.AbstractMessageChannel#innerWriteConnectedResponse(boolean, java.lang.String[])
     */
    @Override
    protected final void innerWriteConnectedResponse(boolean reconnected, String... data) throws ConnectionException {
        writeRegistrationResponse("100", data[0]);
    }

    /*
     * (non-Javadoc)
     *
     * @see com.dortaria.diffusion.comms.message.MessageChannel#writeConnectFailedResponse(byte)
     */
    @Override
    public final void writeConnectFailedResponse(byte errcode) throws ConnectionException {
        try {
            writeRegistrationResponse(Byte.toString(errcode), "");
        }
        catch (Exception ex) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Error writing connect failed response", ex);
            }
        }
    }

    /**
     * Helper to write registration API
     * 
     * @param code response code.
     * @param clientId the client ID
     * @throws ConnectionException if there's a problem writing the response
     */
    private void writeRegistrationResponse(String code, String clientId) throws ConnectionException {
        try {
            StringBuilder response = new StringBuilder(100);
            response.append("4");
            response.append('\u0002');
            response.append(code);
            response.append('\u0002');
            response.append(Integer.toString(DiffusionVM.INSTANCE.getMessageLengthSize()));
            response.append('\u0002');
            response.append(clientId);

            byte[] data = response.toString().getBytes();

            String origin = getRequest().getHeader("origin");
            ByteBuffer buffer = ByteBuffer.allocate(400 + clientId.getBytes().length + data.length
                + (origin == null ? 0 : origin.getBytes().length));
            buffer.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);
            buffer.put(HTTPConstants.CRLF);

            buffer.put(HTTPConstants.SET_COOKIE_HEADER);
            buffer.put(clientId.getBytes());
            buffer.put(HTTPConstants.CRLF);

            if (getRequest().getHeader("origin") != null) {
                buffer.put("Access-Control-Allow-Origin".getBytes());
                buffer.put(":".getBytes());
                buffer.put(getRequest().getHeader("origin").getBytes());
                buffer.put(HTTPConstants.CRLF);
            }

            buffer.put(HTTPConstants.CACHE_CONTROL_BYTES);
            buffer.put(HTTPConstants.CRLF);

            buffer.put(HTTPConstants.CONTENT_TYPE_BYTES);
            buffer.put("text/plain; charset=UTF-8".getBytes());
            buffer.put(HTTPConstants.CRLF);

            buffer.put(HTTPConstants.CONTENT_LENGTH_BYTES);
            buffer.put(Integer.toString(data.length).getBytes());
            buffer.put(HTTPConstants.CRLFCRLF);
            buffer.put(data);
            buffer.flip();
            getRequest().writeResponse(buffer);
        }
        catch (Exception ex) {
            throw new ConnectionException("Unable to write connection response", ex);
        }
    }
}
