/*
 * Serves a plain file from a fully prebuilt HTTP response and rebuilds it when a non-static file
 * changes. It answers with a 304 when the request shows that the client's copy is current.
 * processBuffer assembles headers and body through the response helper, and readFile reloads the
 * file under the mutex before rebuilding.
 */
package com.dortaria.diffusion.http;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

public class HTMLFileCacheEntry extends CacheEntry
{
	private ByteBuffer theResponseBuffer ;

	/*
	 * SimpleDateFormat is not thread safe, so one instance is kept per thread.
	 */
	private static final ThreadLocal<DateFormat> MODIFIED_DATE_FORMAT = new ThreadLocal<DateFormat>()
	{
		@Override
		protected DateFormat initialValue()
		{
			// RFC 1123 style date with English names in GMT, the form HTTP Last-Modified uses.
			final DateFormat format = new SimpleDateFormat( "EEE, dd MMM yyyy HH:mm:ss z", Locale.ENGLISH ) ;
			format.setTimeZone( TimeZone.getTimeZone( "GMT" ) ) ;
			
			return format ;
		}
	} ;
	
	/**
	 * Shared by all entries; it is flipped once, so its limit is the length of the status line
	 * plus CRLFCRLF.
	 */
	private static final ByteBuffer RESPONSE_304_BUFFER = ByteBuffer.allocate(  20 ) ;
	
	private final String theMimeType ;
	
	static
	{
		RESPONSE_304_BUFFER.put( "HTTP/1.1 304".getBytes() ) ;
		RESPONSE_304_BUFFER.put( HTTPConstants.CRLFCRLF ) ;
		RESPONSE_304_BUFFER.flip() ;
	}
	
	public HTMLFileCacheEntry(  final File file, final ByteBuffer contents, final String mimeType, final HTTPWebServerDetails details ) throws IOException
	{
		super( file, details ) ;
		theMimeType = mimeType ;
		processBuffer( contents ) ;		
	}
	
	void processBuffer( final ByteBuffer contents ) throws IOException
	{
		final HTTPFileResponseHelper helper =  new HTTPFileResponseHelper() ;
		helper.setMimeType( theMimeType ) ;
		helper.setLastModifiedDate( MODIFIED_DATE_FORMAT.get().format( getFile().lastModified() ) ) ; 
		
		// Compression is disabled only below the threshold; at or above it the helper's own
		// setting is left as it is.
		if( contents.limit() < getCompressionThreshold() )
		{
			helper.setCompressionEnabled( false ) ;
		}
		helper.setContent( contents ) ;
		theResponseBuffer = ByteBuffer.allocate( helper.getResultSize() ) ;
		helper.setResult( theResponseBuffer ) ;		
	}
	
	void readFile() throws IOException
	{
		synchronized( getMutex() )
		{
			final ByteBuffer dataBuffer = ByteBuffer.allocate( (int)getFile().length() ) ;
			readFile( dataBuffer, getFile() ) ;
			dataBuffer.flip() ;
			processBuffer( dataBuffer ) ;
		}
	}
	
	@Override
	public boolean flushResponse( final HTTPRequest request ) throws IOException, Exception
	{
		boolean fileReread = false ;
		
		if( !isStatic() && hasChanged() )
		{
			// An unreadable changed file makes flushResponse return false and send nothing.
			if( !getFile().canRead() )
			{
				return false ;
			}
			
			readFile() ;
			
			fileReread = true ;
		}
		
		// After a reload the 304 check is skipped, so the new body is always sent.
		if( !fileReread && !request.isModifiedSince( getLastModified() ) )
		{
			// A read-only view gives this call its own position, so concurrent requests writing
			// the shared buffer do not move each other's position.
			final ByteBuffer buffer = RESPONSE_304_BUFFER.asReadOnlyBuffer() ;
			buffer.rewind() ;
			request.writeResponse( buffer ) ;
			return true ;
		}

		synchronized( getMutex() )
		{
			final ByteBuffer readOnly = theResponseBuffer.asReadOnlyBuffer() ;
			readOnly.rewind() ;
			request.writeResponse( readOnly ) ;	
		}
				
		return true ;
	}
}
