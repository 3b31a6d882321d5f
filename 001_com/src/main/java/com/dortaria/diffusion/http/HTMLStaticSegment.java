package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.SystemProperties;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

/**
 * A component of a DHTMLFileCacheEntry that represents the non-DiffusionTag sections of HTML.
 * It holds a reference to the character sequence of its section.
 *
 */
public class HTMLStaticSegment extends HTMLSegment
	{
	private final CharSequence		theCharSequence ;
	private final int				theSegmentLength ;

	/**
	 * Keeps a reference to the given sequence. The length is read once here, so the sequence
	 * should not change afterwards.
	 */
	HTMLStaticSegment( final CharSequence charSequence )
		{
		theCharSequence = charSequence ;
		theSegmentLength = charSequence.length() ;
		}

	@Override
	void populateBuffer( final ByteArrayOutputStream baos )
		{
		// Encoded in the charset the page was decoded with (CacheEntry), as the publisher output is.
		final byte[] segmentBytes = theCharSequence.subSequence( 0, theSegmentLength ).toString().getBytes( Charset.forName( SystemProperties.getDefaultCharset() ) ) ;
		baos.write( segmentBytes, 0, segmentBytes.length ) ;
		}
	}
