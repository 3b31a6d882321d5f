package com.dortaria.diffusion.io;

import net.jcip.annotations.Immutable;

/**
 * An immutable result of reading from a channel
 */
@Immutable
public final class ReadResult {
    /**
     * Shared instances for EOF and zero-byte reads, so these common results never allocate a new
     * object.
     */
    private static final ReadResult EOF = new ReadResult(-1);
    private static final ReadResult EMPTY = new ReadResult(0);

    /**
     * End of file has been reached on reading.
     */
    public static ReadResult eof() {
        return EOF;
    }

    /**
     * Nothing to read.
     */
    public static ReadResult empty() {
        return EMPTY;
    }

    /**
     * Wrap the notion of reading from a source.
     *
     * @param bytesRead the number of bytes read - -1 means EOF
     * @return result
     */
    public static ReadResult read(int bytesRead) {
        // Only -1 is allowed below zero because it alone means EOF; for example read(-2) throws.
        if (bytesRead < -1) {
            throw new IllegalArgumentException();
        }

        if (bytesRead == -1) {
            return eof();
        }

        if (bytesRead == 0) {
            return empty();
        }

        // Only positive counts get a fresh instance; for example read(512) wraps 512.
        return new ReadResult(bytesRead);
    }

    private final int theBytesRead;

    private ReadResult(int bytesRead) {
        this.theBytesRead = bytesRead;
    }

    /**
     * How many bytes did we manage to read
     *
     * @return -1 for EOF, otherwise 0 or positive int - positive if we've read from a source so result is a real read
     */
    public int getBytesRead() {
        return theBytesRead;
    }

    /**
     * Did we read any bytes?
     *
     * @return true if > 0 bytes read.
     */
    public boolean bytesRead() {
        // EOF (-1) and an empty read (0) both give false here.
        return theBytesRead > 0;
    }

    /**
     * Does this result represent EOF?
     *
     * @return boolean
     */
    public boolean isEOF() {
        return theBytesRead == -1;
    }

    @Override
    public String toString() {
        if (isEOF()) {
            return "EOF";
        }
        else {
            StringBuilder sb = new StringBuilder();
            sb.append("Bytes Read=").append(theBytesRead);
            return sb.toString();
        }
    }
}
