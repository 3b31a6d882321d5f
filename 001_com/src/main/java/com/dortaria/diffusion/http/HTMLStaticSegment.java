package com.dortaria.diffusion.http;

import java.io.ByteArrayOutputStream;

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
		for ( int i = 0 ; i < theSegmentLength ; i++ )
		{
			baos.write( theCharSequence.charAt( i ) ) ;
		}
		}
	}
