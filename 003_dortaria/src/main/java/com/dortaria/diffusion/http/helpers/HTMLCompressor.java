/*
 * Gzips the remaining bytes of a ByteBuffer into an internal byte stream, which callers copy out
 * with getCompressedBytes and clear with reset before the next compress.
 */
package com.dortaria.diffusion.http.helpers;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * A simple HTML compressor that gzips the content of a buffer.
 */
public class HTMLCompressor
{
    private ByteArrayOutputStream theOutputStream = new ByteArrayOutputStream();


    public int compress(ByteBuffer bb)
        throws IOException
    {
        GZIPOutputStream zout = new GZIPOutputStream(theOutputStream);
        while (bb.hasRemaining())
        {
            zout.write(bb.get());
        }
        zout.close();

        // The size counts everything gathered since the last reset, so output from earlier calls
        // is included.
        return theOutputStream.size();
    }

    public byte[] getCompressedBytes()
    {
        return theOutputStream.toByteArray();
    }

    public void reset()
    {
        theOutputStream.reset();
    }
}
