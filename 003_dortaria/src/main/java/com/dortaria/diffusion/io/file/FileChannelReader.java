/*
 * Reads a file through a FileChannel opened in the constructor, providing the NIOFileReader
 * operations for sized reads and absolute positioning. The channel position is shared state, so
 * each read starts where the previous read or position call left it. read returns whatever one
 * channel read delivers, while readBytes keeps reading until the requested count is filled.
 * Failures are rethrown as InputOutputException naming the file, except in position() and close,
 * which swallow them.
 */
package com.dortaria.diffusion.io.file;

import com.dortaria.diffusion.io.InputOutputException;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIOFileReader implementation using an FileChannel.
 */
public final class FileChannelReader extends NIOFileReader
{
    private final static Logger
        LOG = LoggerFactory.getLogger(FileChannelReader.class);

    /**
     * Opened in the constructor and used by every later call; it is non-null once construction
     * succeeds.
     */
    private FileChannel theFileChannel;
    private long theFileSize;

    /**
     * Construct a FileChannelReader for the specified path.
     * @param path the path to open
     * @throws InputOutputException if the path is not valid
     */
    public FileChannelReader(String path)
        throws InputOutputException
    {
        this(new File(path));
    }

    /**
     * Construct a FileChannelReader for the specified file.
     * @param file the file to open
     * @throws InputOutputException if the file is not valid
     */
    public FileChannelReader(File file)
        throws InputOutputException
    {
        super(file);

        try
        {
            FileInputStream fis = new FileInputStream(file);
            this.theFileChannel = fis.getChannel();

            // The size is captured once at open, so size() does not reflect later growth or
            // truncation of the file.
            theFileSize = theFileChannel.size();

            if (LOG.isTraceEnabled())
            {
                LOG.trace("Opened file '{}'", getFilePath());
            }
        }
        catch (Exception ex)
        {
            // Any open failure, such as a missing file, is wrapped with its cause.
            throw new InputOutputException(
                "Unable to open file " + file + " for reading", ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long size()
    {
        return this.theFileSize;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public long position()
    {
        try
        {
            return theFileChannel.position();
        }
        catch (Exception ignored)
        {
        }

        // Returned when the channel position cannot be queried, for example after close.
        return -1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void position(long newPosition)
        throws InputOutputException
    {
        try
        {
            theFileChannel.position(newPosition);
        }
        catch (Exception ex)
        {
            throw new InputOutputException(
                "Unable to position file " + getFilePath() + " at "
                    + newPosition, ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer read(int size)
        throws InputOutputException
    {
        ByteBuffer buffer = ByteBuffer.allocate(size);

        try
        {
            // A single read may fill fewer than size bytes, and fills none at end of file.
            theFileChannel.read(buffer);

            // Flip sets the limit to the bytes actually read, so with 2 bytes left a read(4)
            // returns a buffer with 2 remaining.
            buffer.flip();

            return buffer;
        }
        catch (Exception ex)
        {
            throw new InputOutputException(
                "Unable to read " + size + " bytes from file " + getFilePath(),
                ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public byte[] readBytes(int size)
        throws InputOutputException
    {
        byte[] bytes = new byte[size];

        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        try
        {
            // The array is always size long. Reads repeat until it is full, and reaching the end
            // of file before that is an error.
            while (buffer.hasRemaining())
            {
                if (theFileChannel.read(buffer) < 0)
                {
                    // For example, readBytes(10) with 6 bytes left reads 6, then gets -1 and
                    // reports end of file after 6 bytes.
                    throw new EOFException(
                        "End of file after " + buffer.position() + " bytes");
                }
            }

            return bytes;
        }
        catch (Exception ex)
        {
            // The EOFException thrown above lands here too and becomes the cause.
            throw new InputOutputException(
                "Unable to read " + size + " bytes from file " + getFilePath(),
                ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void close()
    {
        try
        {
            theFileChannel.close();

            if (LOG.isTraceEnabled())
            {
                LOG.trace("Closed file '{}'", getFilePath());
            }
        }
        catch (Exception ex)
        {
            // Close failures are only logged, so callers cannot detect them.
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Error closing file '{}'", getFilePath(), ex);
            }
        }
    }
}
