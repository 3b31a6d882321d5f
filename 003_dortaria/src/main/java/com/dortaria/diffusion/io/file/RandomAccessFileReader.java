/*
 * Reads a file through a read-only RandomAccessFile opened in the constructor, providing the
 * NIOFileReader operations. The file pointer is shared state, so each read continues from the last
 * read or position call. Both read and readBytes rely on readFully, so each returns exactly the
 * requested count or fails. Errors become InputOutputException naming the file, except in
 * position() and close.
 */
package com.dortaria.diffusion.io.file;

import com.dortaria.diffusion.io.InputOutputException;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * NIOFileReader implementation using an RandomAccessFile.
 */
public final class RandomAccessFileReader extends NIOFileReader
{
    private final static Logger
        LOG = LoggerFactory.getLogger(RandomAccessFileReader.class);

    /**
     * Opened in mode r in the constructor, so it is never written through.
     */
    private final RandomAccessFile theRandomFile;
    private final long theFileSize;

    /**
     * Construct a RandomAccessFileReader for the specified path.
     *
     * @param path the path to open
     * @throws InputOutputException if the path is not valid
     */
    public RandomAccessFileReader(String path)
        throws InputOutputException
    {
        this(new File(path));
    }

    /**
     * Construct a RandomAccessFileReader for the specified file.
     *
     * @param file the file to open
     * @throws InputOutputException if the file is not valid
     */
    public RandomAccessFileReader(File file)
        throws InputOutputException
    {
        super(file);

        try
        {
            this.theRandomFile = new RandomAccessFile(file, "r");

            // The length is read once at open; size() keeps returning it even if the file changes.
            theFileSize = this.theRandomFile.length();

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Opened file '{}' for reading", getFilePath());
            }
        }
        catch (Exception ex)
        {
            // Open failures, such as a missing file, are wrapped with their cause.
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
            return theRandomFile.getFilePointer();
        }
        catch (Exception ignored)
        {
        }

        // Returned when the file pointer cannot be read, for example after close.
        return -1L;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void position(long position)
        throws InputOutputException
    {
        try
        {
            // seek rejects negative positions with IOException; a position past the end is
            // accepted, and the next read then fails at end of file.
            theRandomFile.seek(position);
        }
        catch (Exception ex)
        {
            throw new InputOutputException(
                "Unable to position file " + getFilePath() + " at " + position,
                ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public ByteBuffer read(int size)
        throws InputOutputException
    {
        byte[] bytes = new byte[size];
        ByteBuffer buffer = ByteBuffer.wrap(bytes);

        try
        {
            // readFully blocks until all size bytes arrive or throws EOFException, so the buffer
            // always holds exactly size bytes, unlike a single channel read.
            theRandomFile.readFully(bytes);

            buffer.limit(size);
            buffer.position(0);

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

        try
        {
            // With 3 bytes left, readBytes(4) throws EOFException, and the pointer has already
            // moved past those 3 bytes.
            theRandomFile.readFully(bytes);

            return bytes;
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
    public void close()
    {
        try
        {
            theRandomFile.close();

            if (LOG.isDebugEnabled())
            {
                LOG.debug("Closed file " + getFilePath());
            }
        }
        catch (Exception ex)
        {
            // Close failures are logged only at debug level and never rethrown.
            if (LOG.isDebugEnabled())
            {
                LOG.debug("Error closing file '{}'", getFilePath(), ex);
            }
        }
    }
}
