package com.dortaria.diffusion.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.zip.GZIPOutputStream;

/**
 * Object to do in memory compression of HTTP responses
 * 
 */
public class HTMLCompressor
{
	
	private ByteArrayOutputStream theOutputStream = new ByteArrayOutputStream() ;
	
	HTMLCompressor()
		{
		}
	
	/**
	 * Output accumulates in the shared stream. Call reset() before compressing again, otherwise
	 * the returned size includes the earlier output.
	 */
	int compress( final ByteBuffer buffer ) throws IOException
		{
		final GZIPOutputStream zout = new GZIPOutputStream( theOutputStream ) ;
		
		while ( buffer.hasRemaining() )
		{
			zout.write( buffer.get() ) ;
		}
		
		// close() writes the gzip trailer; closing the underlying byte stream has no effect, so
		// getCompressedBytes still reads it.
		zout.close() ;
		
		return theOutputStream.size() ;
	}
	
	byte[] getCompressedBytes()
	{
		return theOutputStream.toByteArray() ;
	}

	void reset()
	{
		theOutputStream.reset() ;
	}
}
