package com.dortaria.diffusion.http;

import java.io.ByteArrayOutputStream;

/**
 * Represents a segment of HTML text in a DHTMLFileCacheEntry.
 * 
 */
public abstract class HTMLSegment
	{
	/**
	 * Segments append their output to one shared stream, in document order.
	 */
	abstract void populateBuffer( final ByteArrayOutputStream baos ) ;
	}
