package com.dortaria.diffusion.io.http;

import com.dortaria.diffusion.io.ReadResult;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.nio.ByteBuffer;

/**
 * A simple compatibility class, that takes incoming chunked data from the
 * socket and writes it out as a normal data stream.
 */
@SuppressWarnings("boxing")
public final class ChunkedReader
{
    private ByteBuffer theChunkedBuffer;
    private ByteBuffer theOutputBuffer;

    /**
     * This state carries over between calls, so a chunk's data or its trailing CRLF may span
     * several fills of the chunked buffer.
     */
    private int theChunkRemaining = 0;
    private boolean theCRLFIsNext = false;

    /**
     * Construct a new ChunkedReader that reads from the specified ByteBuffer
     * and writes to the specified ByteBuffer.
     *
     * @param chunkedBuffer the buffer to read from
     * @param outputBuffer the buffer to write to
     */
    public ChunkedReader(ByteBuffer chunkedBuffer, ByteBuffer outputBuffer)
    {
        this.theChunkedBuffer = chunkedBuffer;
        this.theOutputBuffer = outputBuffer;
    }

    /**
     * Read any chunked data in the input buffer and write it as a continuous
     * plain text string.
     *
     * @return the result of the read operation
     *
     * @throws MessageChannelException if a read error occurs
     */
    public ReadResult read()
        throws MessageChannelException
    {
        // The result is the number of bytes this call added to the output buffer.
        int startPos = theOutputBuffer.position();

        while (readChunk())
        {
            // output buffer is full: compact the chunked buffer and stop
            if (theOutputBuffer.remaining() == 0)
            {
                // Compacting keeps unparsed chunked bytes for the next call, once the output
                // buffer has been drained.
                theChunkedBuffer.compact();
                break;
            }
        }

        return new ReadResult(theOutputBuffer.position() - startPos);
    }

    /**
     * Read a chunk of data into the output buffer.
     *
     * @return true if more chunked data remains to be read, otherwise false
     * @throws MessageChannelException if the chunked data cannot be read
     */
    private boolean readChunk()
        throws MessageChannelException
    {
        int cbRemaining = theChunkedBuffer.remaining();

        if (theChunkRemaining == 0)
        {
            if (theCRLFIsNext)
            {
                // Both CRLF bytes must be present before consuming. Otherwise wait for more input
                // with the flag still set.
                if (cbRemaining <= 1)
                {
                    theChunkedBuffer.compact();
                    return false;
                }

                ChunkUtils.consumeCRLF(theChunkedBuffer);
                theCRLFIsNext = false;
                cbRemaining -= 2;

                if (cbRemaining == 0)
                {
                    theChunkedBuffer.clear();
                    return false;
                }
            }

            // A size line is parsed only when more than seven bytes are buffered. A shorter
            // partial header is compacted to wait for more input.
            if (cbRemaining <= 7)
            {
                theChunkedBuffer.compact();
                return false;
            }

            theChunkRemaining = ChunkUtils.readChunkSize(theChunkedBuffer);

            // A zero size is the last chunk. Its CRLF is consumed, and any bytes after it are
            // parsed as a new block.
            if (theChunkRemaining == 0)
            {
                if (theChunkedBuffer.remaining() <= 1)
                {
                    theCRLFIsNext = true;
                    theChunkedBuffer.compact();
                    return false;
                }

                ChunkUtils.consumeCRLF(theChunkedBuffer);

                if (theChunkedBuffer.remaining() == 0)
                {
                    theChunkedBuffer.clear();
                }
                else
                {
                    // read the next block
                    return true;
                }

                return false;
            }

            cbRemaining = theChunkedBuffer.remaining();
        }

        // Move the smallest of three amounts: what is left of the chunk, what is buffered, and the
        // output space. For example, 100 left, 40 buffered and 64 free moves 40.
        int bytesToMove = theChunkRemaining;

        if (cbRemaining < bytesToMove)
        {
            bytesToMove = cbRemaining;
        }

        int ibRemaining = theOutputBuffer.remaining();

        if (ibRemaining < bytesToMove)
        {
            bytesToMove = ibRemaining;
        }

        int limit = theChunkedBuffer.limit();

        // The limit is narrowed for the bulk put so it copies exactly bytesToMove, then restored.
        theChunkedBuffer.limit(theChunkedBuffer.position() + bytesToMove);

        theOutputBuffer.put(theChunkedBuffer);

        theChunkedBuffer.limit(limit);

        theChunkRemaining -= bytesToMove;

        cbRemaining = theChunkedBuffer.remaining();

        if (theChunkRemaining == 0)
        {
            // The chunk's trailing CRLF has not fully arrived. Flag it and compact so the next
            // call consumes it before reading a size.
            if (cbRemaining <= 1)
            {
                theCRLFIsNext = true;
                theChunkedBuffer.compact();
                return false;
            }

            ChunkUtils.consumeCRLF(theChunkedBuffer);
            cbRemaining -= 2;
        }

        if (cbRemaining == 0)
        {
            // All input is consumed, so clear the buffer for the next fill.
            theChunkedBuffer.clear();
            return false;
        }

        return true;
    }
}
