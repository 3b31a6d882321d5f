package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.logs.Logs;

import java.io.ByteArrayOutputStream;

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
				// getBytes() with no charset uses the platform default charset.
				final byte[] publisherResultBytes = publisherResult.getBytes() ;
				baos.write( publisherResultBytes, 0, publisherResultBytes.length ) ;
			}
		}
		catch( Throwable t )
		{
			Logs.getLogger().warning( "HTMLPublisherSegment: unable to process tag " + theTag + " for the publisher " + thePublisher.getPublisherName(), t ) ;
		}
	}
	}
