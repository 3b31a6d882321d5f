package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.http.ChunkParser;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.utils.utf8.CustomUtf8Encoder;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * A NIO based HTTP Chunked channel that reads and writes through another
 * channel.
 *
 */
public final class NIOHTTPDuplexChannel extends NIOBufferedChannel {

    /** The cr plus lf so we don't have to keep re-creating it. */
    private static final byte[] CRLF = {(byte) '\r', (byte) '\n'};

    /** This channel to which we chunk the output. */
    private final NIOBufferedChannel theChunkedChannel;

    /** This chunk parser. */
    private final ChunkParser chunkParser;

    /** Do we need to read input from the channel. */
    private boolean readRequired = false;

    /**
     * Creates a new instance.
     * @param duplexChannel the channel to read chunked input from and to write
     * chunked output to.
     */
    public NIOHTTPDuplexChannel(NIOBufferedChannel duplexChannel) {
        // The null closer is not used by close(), which is overridden to close the wrapped
        // channel; both share one socket channel.
        super(duplexChannel.getSocketChannel(),
            duplexChannel.getInputBuffer().capacity(),
            duplexChannel.getWriteTimeout(),
            null);

        theChunkedChannel = duplexChannel;

        final ByteBuffer buffer = getInputBuffer();
        // The decoded input starts empty; the parser fills it from the wrapped channel's input
        // buffer.
        buffer.limit(0);
        chunkParser = new ChunkParser(duplexChannel.getInputBuffer(), buffer);
    }

    @Override
    public ReadResult read()
        throws MessageChannelException {
        // The first call parses bytes already in the wrapped buffer without touching the socket;
        // later calls read more first.
        if (readRequired) {
            final ByteBuffer buffer = theChunkedChannel.getInputBuffer();
            // Opened to capacity so the read appends; the flip below then exposes everything from
            // index 0 to the parser.
            buffer.limit(buffer.capacity());
            assert buffer.hasRemaining() : buffer.toString();
            final ReadResult read = theChunkedChannel.read();
            // End of stream is passed straight through without parsing.
            if (read.isEOF()) {
                return read;
            }
            buffer.flip();
        }
        readRequired = true;
        return ReadResult.read(chunkParser.parse());
    }

    @Override
    public synchronized int write(
        ByteBuffer output)
        throws MessageChannelException {
        // Flush what is in the channel's buffer
        if (! theChunkedChannel.hasFinishedWriting()) {
            theChunkedChannel.flush();
        }
        // Returns the framed length, not that of output: 300 bytes go out as "12c", CRLF, the data
        // and CRLF, so 307 is returned.
        return theChunkedChannel.write(chunkOutput(output));
    }

    @Override
    public synchronized int nonBlockingWrite(
            ByteBuffer output)
            throws MessageChannelException {
        // Flush what is in the channel's buffer
        if (!theChunkedChannel.hasFinishedWriting()) {
            theChunkedChannel.flush();
        }
        return theChunkedChannel.nonBlockingWrite(chunkOutput(output));
    }

    private ByteBuffer chunkOutput(ByteBuffer output) {
        final int length = output.remaining();
        // The 20 spare bytes cover the hex length, at most 8 digits for an int, and the two CRLF
        // pairs.
        final ByteBuffer outputBuffer = ByteBuffer.allocate(length + 20);
        CustomUtf8Encoder.encodeString(
            Integer.toHexString(length),
            outputBuffer);
        outputBuffer.put(CRLF);
        outputBuffer.put(output);
        outputBuffer.put(CRLF);
        outputBuffer.flip();
        return outputBuffer;
    }

    @Override
    public void close()
        throws IOException {
        theChunkedChannel.close();
    }

    @Override
    public synchronized void flush()
        throws MessageChannelException {
        theChunkedChannel.flush();
    }

    @Override
    public synchronized void nonBlockingFlush()
            throws MessageChannelException {
        theChunkedChannel.nonBlockingFlush();
    }

    @Override
    public ByteBuffer getOutputBuffer() {
        return theChunkedChannel.getOutputBuffer();
    }

    @Override
    public boolean hasFinishedWriting() {
        return theChunkedChannel.hasFinishedWriting();
    }

    @Override
    public boolean isClosed() {
        return theChunkedChannel.isClosed();
    }

    @Override
    public boolean isSecure() {
        return theChunkedChannel.isSecure();
    }

    @Override
    public void setFileServingMode(long writeTimeout) {
        // Applies to the wrapped channel, which performs the writes; this instance's own timeout
        // is left unchanged.
        theChunkedChannel.setFileServingMode(writeTimeout);
    }
}
