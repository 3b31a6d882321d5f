package com.dortaria.diffusion.io.http;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Decodes HTTP chunked transfer encoding. The parser keeps its place between
 * calls, so chunks may arrive split across any number of reads.
 */
public final class ChunkParser {

    /**
     * The bytes of the current chunk still to be copied, or -1 when a chunk
     * size line is expected next.
     */
    private int chunkRemaining = -1;

    /**
     * Whether the CR LF that ends the data of a chunk is expected next.
     */
    private boolean endOfChunkExpected;

    /**
     * Copy the data of the chunks in the source to the destination.
     * <p>
     * The source is read from its position to its limit and then compacted,
     * so bytes of a chunk header not yet complete are kept for the next call
     * and further input can be appended after them.
     *
     * @param source the chunked bytes, ready for reading
     * @param destination the buffer the decoded data is put into
     * @return the number of decoded bytes put into the destination
     * @throws IOException if the source is not validly chunked
     */
    public int parse(ByteBuffer source, ByteBuffer destination) throws IOException {
        int count = 0;
        try {
            while (destination.hasRemaining()) {
                if (endOfChunkExpected) {
                    if (source.remaining() < 2) {
                        break;
                    }
                    if (source.get() != ChunkUtils.CR || source.get() != ChunkUtils.LF) {
                        throw new IOException("Invalid chunk: data not followed by CR LF");
                    }
                    endOfChunkExpected = false;
                }
                if (chunkRemaining < 0) {
                    final int size = ChunkUtils.readChunkSize(source);
                    if (size < 0) {
                        break;
                    }
                    if (size == 0) {
                        // The last chunk: only its CR LF follows
                        endOfChunkExpected = true;
                        continue;
                    }
                    chunkRemaining = size;
                }
                final int length = Math.min(chunkRemaining, Math.min(source.remaining(), destination.remaining()));
                if (length == 0) {
                    break;
                }
                final int limit = source.limit();
                source.limit(source.position() + length);
                destination.put(source);
                source.limit(limit);
                count += length;
                chunkRemaining -= length;
                if (chunkRemaining == 0) {
                    chunkRemaining = -1;
                    endOfChunkExpected = true;
                }
            }
        }
        finally {
            source.compact();
        }
        return count;
    }
}
