package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * Represents the location where a particular DiffusionTag was in the HTML
 * source, and the name of the associated tag.
 * 
 */
public class HTMLPublisherSegment extends HTMLSegment
	{
	private final Publisher thePublisher ;
	private final String	theTag ;
	
	HTMLPublisherSegment( final Publisher publisher, final String tag )
	{
		thePublisher = publisher ;
		theTag = tag ;		
	}

	@Override
	void populateBuffer( final ByteArrayOutputStream baos )
	{
		try
		{
			final String publisherResult = thePublisher.processHTMLTag( theTag ) ;
			// A null result adds nothing. Any throwable from the publisher is logged, so one
			// failing tag does not stop the page.
			if( publisherResult != null )
			{
				// Encoded in the charset the page was decoded with (CacheEntry), as the static text is.
				final byte[] publisherResultBytes = publisherResult.getBytes( Charset.forName( SystemProperties.getDefaultCharset() ) ) ;
				baos.write( publisherResultBytes, 0, publisherResultBytes.length ) ;
			}
		}
		catch( Throwable t )
		{
			Logs.getLogger().warning( "HTMLPublisherSegment: unable to process tag " + theTag + " for the publisher " + thePublisher.getPublisherName(), t ) ;
		}
	}
	}
