/*
 * Holds the shared state of a cached web-server file: the file itself, its modification time
 * captured at construction, and the server details that decide static mode and the compression
 * threshold. It also holds a per-entry lock object. Subclasses build their responses from the file
 * and serialize rebuilding and writing on getMutex(), and they use hasChanged to reload when the
 * file's time differs from the captured one.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.SystemProperties;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;

/**
 * The abstract base class for entries in the HTTPFileCache (e.g. HTMLFileCacheEntry and DHTMLFileCacheEntry)
 * 
 * 
 */
public abstract class CacheEntry
{
	private final File		theFile ;
	private long			theLastModified ;
	private Object			theMutex ;
	private final HTTPWebServerDetails theDetails ;

	/**
	 * CharsetDecoder keeps internal state and is not thread safe, so each thread gets its own
	 * decoder for the configured default charset.
	 */
	private static final ThreadLocal<CharsetDecoder> theDecoders = new ThreadLocal<CharsetDecoder>()
	{
		@Override
		protected CharsetDecoder initialValue()
		{
			final CharsetDecoder decoder = Charset.forName( SystemProperties.getDefaultCharset() ).newDecoder() ;
			// Malformed input bytes become replacement characters instead of making decode throw.
			decoder.onMalformedInput( CodingErrorAction.REPLACE ) ;
			
			return decoder ;
		}
	} ;

	CacheEntry( final File file, final HTTPWebServerDetails details ) throws IOException
	{
		theFile = file ;
		theDetails = details ;
		theMutex = new Object() ;
		theLastModified = file.lastModified() ;
	}

	File getFile()
	{
		return theFile ;
	}

	boolean isStatic()
	{
		return theDetails.isStatic() ;
	}

	int getCompressionThreshold()
	{
		return theDetails.getCompressionThreshold() ;
	}

	HTTPWebServerDetails getWebServerDetails()
	{
		return theDetails ;
	}

	boolean hasChanged()
	{
		// Any difference counts, so a file whose time moves backwards is also treated as changed.
		if ( theFile.lastModified() != theLastModified )
		{
			return true ;
		}
		else
		{
			return false ;
		}
	}

	long getLastModified()
	{
		return theLastModified ;
	}

	public String getAbsolutePath()
	{
		return theFile.getAbsolutePath() ;
	}

	public static void readFile( final ByteBuffer buffer, final File file ) throws IOException
	{
		@SuppressWarnings( "resource" )
		final FileChannel channel = new FileInputStream( file ).getChannel() ;
		// A single read that fills at most the buffer's remaining space from its current position;
		// callers flip the buffer afterwards.
		channel.read( buffer ) ;
		channel.close() ;
	}

	public static CharsetDecoder getCharsetDecoder()
	{
		return theDecoders.get() ;
	}

	abstract public boolean flushResponse( HTTPRequest request ) throws IOException, Exception ;
	
	Object getMutex()
	{
		return theMutex ;
	}
}
