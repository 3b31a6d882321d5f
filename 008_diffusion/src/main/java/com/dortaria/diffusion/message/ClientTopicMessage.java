package com.dortaria.diffusion.message;

import com.dortaria.diffusion.comms.connection.ConnectionInfo;
import com.dortaria.diffusion.content.encoding.ZlibCompression;
import com.dortaria.diffusion.io.bytes.ByteBufferIBytes;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.utils.ConfigurationUtils;

import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;

import net.jcip.annotations.Immutable;

/**
 * A message containing a topic id and the original publisher's message,
 * which may have been transformed by the store into a different message.
 *
 */
@Immutable
public final class ClientTopicMessage implements Message {

    /**
     * Read once when the class loads, so changing the system property later has no effect on
     * parsing.
     */
    private static final boolean DISABLE_DECOMPRESSION;

    static {
        DISABLE_DECOMPRESSION = ConfigurationUtils.getBooleanSystemProperty("diffusion.disabledecompression");
    }

    /**
     * Parse {@link ClientTopicMessage} from source.
     * The returned object may be backed by the source {@link ByteBuffer} and
     * must have its consumer completed or its data copied before the source
     * buffer is re-used.
     */
    public static ClientTopicMessage parse(
        final byte messageType,
        final MessageEncoding encoding,
        final ByteBuffer source) throws ParseMessageException {

        // The first four bytes are the topic ID, read in the source buffer's byte order.
        // Everything after them is the body.
        final int topicId = source.getInt();

        final IBytes data;
        // When decompression is disabled, ZLIB bodies take the else branch and are kept still
        // compressed.
        if (encoding == MessageEncoding.ZLIB && !DISABLE_DECOMPRESSION) {
            // Copies the remaining bytes out and leaves the source at its limit, just as the
            // wrapping branch does.
            final byte[] bytes = new byte[source.remaining()];
            source.get(bytes);

            try {
                data = ZlibCompression.forThread().decompress(bytes, 0, bytes.length).toIBytes();
            } catch (DataFormatException e) {
                // Corrupt compressed input is reported as a parse failure, not as an unchecked
                // exception.
                throw new ParseMessageException("Failed to decompress message", e);
            }
        } else {
            // This is the case the Javadoc warns about: the body wraps the source buffer.
            data = ByteBufferIBytes.wrapBuffer(source);
            // Marks the whole body as consumed, so the caller sees nothing left in the source.
            source.position(source.limit());
        }

        return new ClientTopicMessage(messageType, topicId, data);
    }


    private final IBytes data;
    private final int topicId;
    private final byte messageType;


    private ClientTopicMessage(final byte messageType, final int topicId, final IBytes data) {
        this.messageType = messageType;
        this.topicId = topicId;
        this.data = data;
    }

    /**
     * @return the type to use in the multiplexer message header
     */
    public byte getMessageType() {
        return messageType;
    }

    /**
     * @return the topic id
     */
    public int getTopicId() {
        return topicId;
    }

    @Override
    public int bodySize() {
        return data.length();
    }

    @Override
    public int size(final ConnectionInfo connectionInfo) {
        return bodySize();
    }

    @Override
    public void write(final ByteBuffer buffer, final ConnectionInfo connectionInfo) {
        // This type is only ever parsed, so both write paths throw.
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeWithPollingHeader(final OutputStream out, final ConnectionInfo connectionInfo) {
        throw new UnsupportedOperationException();
    }

    /**
     * @return a reference to the body of the message. This may be mutated by
     * the store.
     */
    public IBytes getBodyShared() {
        return data;
    }

    /**
     * @return a view of the message body which cannot be mutated or shared by
     * the store.
     */
    public IBytes getBody() {
        // Builds a new IBytes on every call. Use getBodyShared where mutation by the store is
        // acceptable.
        return IBytes.toIBytes(data.toByteArray());
    }

    @Override
    public String toString() {
        final IBytes bytes = data;
        final StringBuilder sb = new StringBuilder(256);
        sb.append(MessageTypes.getMessageTypeName(messageType));
        sb.append(' ');
        sb.append(bytes.length());

        final int maximumBytes = 100;
        sb.append(" bytes [");
        bytes.appendHex(sb, maximumBytes);
        // A body longer than the 100 bytes passed to appendHex ends with "] ..." instead of "]".
        if (bytes.length() > maximumBytes) {
            sb.append("] ...");
        } else {
            sb.append(']');
        }
        return sb.toString();
    }

}
