/*
 * Serves an HTML page whose DiffusionTag comments are followed by live publisher output and whose
 * DiffusionInclude comments pull in other files. parse splits the text into static, publisher and
 * include segments in document order. flushResponse reparses a changed file, joins the output of
 * every segment, compresses it when large and writes it to the request, all under the inherited
 * mutex.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.logs.Logs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A cache entry for an HTML file containing DiffusionTag and DiffusionInclude
 * comments, for example:
 * 
 * <!--@DiffusionTag publisher="/example/publisher" tagid="1" -->
 * <!--@DiffusionInclude file="header1.html" -->
 * 
 * The text is split into HTMLStaticSegments, HTMLPublisherSegments and
 * HTMLIncludeSegments. On flush the output of every segment is collected
 * into the response buffer.
 * 
 */
public class DHTMLFileCacheEntry extends CacheEntry
{
	static final Pattern TAG_PATTERN = Pattern.compile( "<!(?:--@DiffusionTag(?:[^-]*|-[^-]+)*--\\s*)>|<!(?:--@DiffusionInclude(?:[^-]*|-[^-]+)*--\\s*)>" ) ;
	/**
	 * Attribute values are captured lazily up to the first closing quote and may not contain >.
	 */
	private static final Pattern FILE_PATTERN = Pattern.compile( "file=\"([^>]+?)\"" ) ;
	private static final Pattern PUBLISHER_PATTERN = Pattern.compile( "publisher=\"([^>]+?)\"" ) ;
	private static final Pattern TAGID_PATTERN = Pattern.compile( "tagid=\"([^>]+?)\"" ) ;

	private Vector<HTMLSegment>	theSegments ;
	private ByteBuffer theResponseBuffer = null ;

	public DHTMLFileCacheEntry( final File file, final CharSequence contents, final HTTPWebServerDetails details ) throws IOException
	{
		super( file, details ) ;
		parse( contents ) ;
	}

	void parse( final CharSequence contents )
	{
		
		// The mutex is reentrant, so a reparse started from flushResponse, which already holds it,
		// does not block.
		synchronized( getMutex() )
		{
			theSegments = new Vector<>() ;
			int currentIndex = 0 ;

			final Matcher matcher = TAG_PATTERN.matcher( contents ) ;
			while ( matcher.find() )
			{
				final String tag = matcher.group() ;
				HTMLSegment segment = null ;
				
				if( tag.contains( "@DiffusionInclude" ) )
				{
					segment = parseIncludeSegment( tag ) ;
				}
				else
				{
					segment = parsePublisherSegment( matcher.group() ) ;
				}
				
				// A tag that fails to parse gets no segment and leaves currentIndex unchanged, so
				// its text is emitted as part of the next static segment.
				if ( segment != null)
				{
					// The static segment runs from the end of the previous recognised tag up to
					// and including this tag, so the tag comment stays in the output. For example
					// "A<tag1>B<tag2>C" yields "A<tag1>", seg1, "B<tag2>", seg2, then "C" from the
					// tail step.
					theSegments.add( new HTMLStaticSegment( contents.subSequence( currentIndex, matcher.end() ) ) ) ;
					currentIndex = matcher.end() ;
					theSegments.add( segment ) ;
				}
			}

			// Adds the text after the last recognised tag; when no tag is recognised this is the
			// whole page.
			if ( currentIndex < contents.length() )
			{
				theSegments.add( new HTMLStaticSegment( contents.subSequence( currentIndex, contents.length() ) ) ) ;
			}
		}
	}

	private HTMLPublisherSegment parsePublisherSegment( final String diffusionTag )
	{
		String publisherName = "" ;
		String tagID = "" ;
		//	parse for the publisher and tagid attributes
		Matcher matcher = PUBLISHER_PATTERN.matcher( diffusionTag ) ;
		
		if( matcher.find() )
		{
			publisherName = matcher.group( 1 ) ;
		}
		else
		{
			Logs.getLogger().warning( "Missing publisher attribute from DiffusionTag " + diffusionTag + " [" + getFile().getName() + "]" ) ;
			return null ;
		}

		matcher = TAGID_PATTERN.matcher( diffusionTag ) ;
		
		if( matcher.find() )
		{
			tagID = matcher.group( 1 ) ;
		}
		else
		{
			Logs.getLogger().warning( "Missing tagid attribute from DiffusionTag " + diffusionTag + " [" + getFile().getName() + "]" ) ;
			return null ;
		}

		// The publisher is resolved once at parse time; one registered later is not picked up
		// until the page is reparsed.
		final Publisher publisher = Publishers.getPublisherByName( publisherName ) ;
		
		if( publisher == null )
		{
			Logs.getLogger().warning( "Unknown publisher in DiffusionTag " + publisherName + " [" + getFile().getName() + "]" ) ;
			return null ;
		}
		
		return new HTMLPublisherSegment( publisher, tagID ) ;
	}
	
	private HTMLIncludeSegment parseIncludeSegment( final String includeTag )
	{
		File includeFile = null ;

		//	parse for the file attribute
		Matcher matcher = FILE_PATTERN.matcher( includeTag ) ;

		if( matcher.find() )
		{
			// Include paths are resolved relative to the directory of the including file.
			includeFile = new File( getFile().getParent(), matcher.group( 1 ) ) ;
			
			if( !includeFile.canRead() )
			{
				Logs.getLogger().warning( "Can't load include file DiffusionInclude  [" + getFile().getName() + "]" ) ;
				return null ;
			}
			
			HTMLIncludeSegment segment = null ;
			
			try
			{
				// The include becomes a nested entry parsed by the same rules, so included files
				// may hold their own tags and includes.
				segment = new HTMLIncludeSegment( includeFile, loadFile( includeFile ), getWebServerDetails() ) ;
			}
			catch ( IOException ex )
			{
				Logs.getLogger().warning( "Can't load include file DiffusionInclude  [" + getFile().getName() + "]" ) ;
				return null ;
			}
			
			return segment ;
		}
		else
		{
			Logs.getLogger().warning( "Can't find file tag in DiffusionInclude  [" + getFile().getName() + "]" ) ;
			return null ;
		}
	}
	
	private CharSequence loadFile( final File file ) throws IOException
	{
		final ByteBuffer buffer = ByteBuffer.allocate( (int)file.length() ) ;
		readFile( buffer, file ) ;
		buffer.flip() ;
		
		return CacheEntry.getCharsetDecoder().decode( buffer ) ;		
	}
	
	@Override
	public boolean flushResponse( final HTTPRequest request ) throws IOException, Exception
	{
		synchronized( getMutex() )
		{
			checkHasChanged() ;
			// The response is rebuilt on every flush, so publisher tag output is current for each
			// request.
			buildResponseBuffer() ;
			theResponseBuffer.rewind() ;
			request.writeResponse( theResponseBuffer ) ;
		}
		
		return true ;
	}


	void checkHasChanged() throws IOException
	{
		if( !isStatic() && hasChanged() )
		{
			parse( loadFile( getFile() ) ) ;
		}
	}
	
	private void buildResponseBuffer() throws IOException
	{
		final ByteArrayOutputStream outputStream = new ByteArrayOutputStream() ;

		getSegmentData( outputStream ) ;
		
		final ByteBuffer dataBuffer = ByteBuffer.allocate( outputStream.size() ) ;
		
		dataBuffer.put( outputStream.toByteArray() ) ;
		
		dataBuffer.flip() ;
		final HTTPFileResponseHelper helper = new HTTPFileResponseHelper() ;
		
		// Compression is enabled only when the body exceeds the threshold; with a threshold of
		// 1000, a 1001-byte body enables it and a 1000-byte body does not.
		if( dataBuffer.limit() > getCompressionThreshold() )
		{
			helper.setCompressionEnabled( true ) ;
		}
		
		helper.setContent( dataBuffer ) ;
		theResponseBuffer = ByteBuffer.allocate( helper.getResultSize() ) ;
		helper.setResult( theResponseBuffer ) ;
	}	
	
	void getSegmentData( final ByteArrayOutputStream outputStream )
	{
		for ( final HTMLSegment segment : theSegments )
		{
			 segment.populateBuffer( outputStream ) ;
		}
	}
}
