package com.dortaria.diffusion.io;

/**
 * An object that contains information on the result of a read operation.
 *
 * This class is mutable.
 */
public final class ReadResult
{
    /**
     * Minus one marks end of stream and zero means nothing was read. The closed flag is set
     * separately and is never derived from the count.
     */
    private int theBytesRead = 0;
    private boolean theChannelIsClosed = false;

    /**
     * Construct an empty ReadResult
     */
    public ReadResult()
    {
    }

    /**
     * Construct a ReadResult with the specified bytes read value.
     * @param br  the number of bytes read during the read
     */
    public ReadResult(int br)
    {
        theBytesRead = br;
    }

    /**
     * Construct a ReadResult with the specified bytes read value and closed
     * status.
     * @param br    the number of bytes read during the read
     * @param close true if the channel was closed during the read
     */
    public ReadResult(int br, boolean close)
    {
        theBytesRead = br;
        theChannelIsClosed = close;
    }

    /**
     * Set the number of bytes read during the read
     * @param br the number of bytes read during the read
     */
    public void setBytesRead(int br)
    {
        theBytesRead = br;
    }

    /**
     * Get the number of bytes read during the read
     * @return the number of bytes read
     */
    public int getBytesRead()
    {
        return theBytesRead;
    }

    /**
     * Indicates whether any bytes were read
     * @return true if bytes were read
     */
    public boolean bytesRead()
    {
        // False both for zero bytes and for end of stream (minus one).
        return theBytesRead > 0;
    }

    /**
     * Indicates whether the end of stream was reached during the read
     * @return true if the end of stream was reached
     */
    public boolean isEOF()
    {
        return theBytesRead == -1;
    }

    /**
     * Sets the close status of the channel.
     * @param close true if the channel was closed (i.e. read to EOF)
     */
    public void setChannelClosed(boolean close)
    {
        theChannelIsClosed = close;
    }

    /**
     * Indicates whether the channel was closed during the read.
     *
     * @return true if the channel was closed (i.e. read to EOF)
     */
    public boolean isChannelClosed()
    {
        return theChannelIsClosed;
    }

    /**
     * Get a string representation of this ReadResult
     * @return a string representation of this ReadResult
     */
    @Override
    public String toString()
    {
        StringBuilder sb = new StringBuilder();

        // For example, (12, false) gives "Bytes Read=12, closed=false" and (-1, true) gives "EOF,
        // closed=true".
        if ( isEOF() )
        {
            sb.append( "EOF" );
        }
        else
        {
            sb.append( "Bytes Read=" ).append( theBytesRead );
        }

        sb.append( ", closed=" ).append( theChannelIsClosed );

        return sb.toString();
    }
}
