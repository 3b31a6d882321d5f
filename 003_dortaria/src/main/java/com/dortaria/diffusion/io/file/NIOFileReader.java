package com.dortaria.diffusion.io.file;

import com.dortaria.diffusion.io.InputOutputException;

import java.io.File;
import java.nio.ByteBuffer;

/**
 * A high level file reader that uses the NIO package.
 */
public abstract class NIOFileReader
{
    private final File theFile;

    /**
     * Construct a new NIOFileReader with the specified file path.
     *
     * @param file the file to open
     */
    public NIOFileReader(File file)
    {
        this.theFile = file;
    }

    /**
     * @return The canonical path of the file, or the absolute path if the
     * canonical path cannot be determined.
     */
    public final String getFilePath()
    {
        try
        {
            // getCanonicalPath can throw IOException or SecurityException. The absolute path is
            // the fallback so a path can always be reported.
            return theFile.getCanonicalPath();
        }
        catch (Exception ignore)
        {
            return theFile.getAbsolutePath();
        }
    }

    /**
     * @return the current size of the file
     */
    public abstract long size();

    /**
     * @return the current file position
     */
    public abstract long position();

    /**
     * Move to the specified position in the file (absolute).
     *
     * @param newPosition the new file position
     * @throws InputOutputException if the new position cannot be reached
     */
    public abstract void position(long newPosition)
        throws InputOutputException;

    /**
     * Read size bytes from the file into a ByteBuffer.
     *
     * @param size the number of bytes to read from the file
     * @return a ByteBuffer containing the read bytes
     * @throws InputOutputException if the read failed
     */
    public abstract ByteBuffer read(int size)
        throws InputOutputException;

    /**
     * Read size bytes from the file into a byte[].
     *
     * @param size the number of bytes to read from the file
     * @return a byte[] containing the read bytes
     * @throws InputOutputException if the read failed
     */
    public abstract byte[] readBytes(int size)
        throws InputOutputException;

    /**
     * Read a 4 byte int.
     *
     * @return an int
     * @throws InputOutputException if the read failed
     */
    public final int readInt()
        throws InputOutputException
    {
        // ByteBuffer is big-endian by default, so bytes 00 00 01 02 give 258. If fewer than four
        // bytes come back, getInt throws BufferUnderflowException.
        return read(4).getInt();
    }

    /**
     * Read an unsigned 4 byte int manually.
     *
     * @return an unsigned int
     * @throws InputOutputException if the read failed
     */
    public final long readUnsignedInt()
        throws InputOutputException
    {
        // Big-endian, built in a long so values above Integer.MAX_VALUE stay positive. Bytes FF FF
        // FF FF give 4294967295, not minus one.
        byte[] b = readBytes(4);
        long l = 0;
        // Masking with 0xff stops each signed byte from sign-extending into the higher bits.
        l |= (b[0] & 0xff);
        l <<= 8;
        l |= (b[1] & 0xff);
        l <<= 8;
        l |= (b[2] & 0xff);
        l <<= 8;
        l |= (b[3] & 0xff);

        return l;
    }

    /**
     * Close the file.
     */
    public abstract void close();
}
