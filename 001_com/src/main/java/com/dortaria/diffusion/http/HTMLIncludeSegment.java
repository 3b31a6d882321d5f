/*
 * Places another file's content, produced by a nested DHTMLFileCacheEntry, where a
 * DiffusionInclude tag stood, reloading that file first when it has changed.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

/**
 * Represents an include (i.e. file) for a DHTMLFileCacheEntry
 *
 */
public class HTMLIncludeSegment extends HTMLSegment
{
	private DHTMLFileCacheEntry theCacheEntry ;

	HTMLIncludeSegment( final File includeFile, final CharSequence sequence, final HTTPWebServerDetails details ) throws IOException
	{
		theCacheEntry = new DHTMLFileCacheEntry( includeFile, sequence, details ) ;
	}

	@Override
	void populateBuffer( final ByteArrayOutputStream baos )
	{
		try
		{
			theCacheEntry.checkHasChanged() ;
			theCacheEntry.getSegmentData( baos ) ;
		}
		catch ( IOException ex )
		{
			// When the reload fails, getSegmentData is never reached, so the include adds no bytes
			// to the page.
			Logs.getLogger().warning( "HTMLIncludeSegment: unable to populateBuffer  [" + theCacheEntry.getFile().getName() + "]" , ex ) ;
		}
	}
}
