package com.dortaria.diffusion.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * This is a response helper for file data. Optionally compresses the data.
 * 
 */
public class HTTPFileResponseHelper extends HTTPResponseHelper
{
  /**
   * Output stream used to build the response
   */
   private final ByteArrayOutputStream theOutputStream;
   
   /**
    * The last file update date and time
    */
   private String theLastModifiedDate = null;
   
   /**
    * Constructor
    */
   public HTTPFileResponseHelper()
   {
     theOutputStream = new ByteArrayOutputStream();
   }
   
   /**
    * Set the last modified dated and time
    * 
    * @param lastModifiedDate
    */
   public void setLastModifiedDate( String lastModifiedDate )
   {
     theLastModifiedDate = lastModifiedDate;
   }
   
   /**
    * 
    * @param inputBuffer
    * @throws IOException
    */
   @Override
   public void setContent( ByteBuffer inputBuffer ) throws IOException
   {
     // The headers and body are appended to theOutputStream. A second call appends a second
     // response after the first.
     theOutputStream.write( HTTPConstants.HTTP_200_RESPONSE_BYTES );
     theOutputStream.write( HTTPConstants.CRLF );
     theOutputStream.write( HTTPConstants.CONTENT_TYPE_BYTES );
     theOutputStream.write( theMimeType.getBytes() );
     theOutputStream.write( HTTPConstants.CRLF );
     // Last-Modified is written only when a date has been set.
     if( theLastModifiedDate == null == false )
     {
       theOutputStream.write( HTTPConstants.LAST_MODIFIED_BYTES );
       theOutputStream.write( theLastModifiedDate.getBytes() );
       theOutputStream.write( HTTPConstants.CRLF );
     }
     
     // Compress Javascript or HTML
     if( isCompressionEnabled && 
         ( theMimeType.startsWith( "text" ) || theMimeType.startsWith( "application/x-javascript" ) ) )
     {
       // When enabled, text and JavaScript are gzipped, and Content-Length then gives the
       // compressed size, not the input size.
       HTMLCompressor compressor = theCompressors.get();
       int bytes = compressor.compress( inputBuffer );
       theOutputStream.write( HTTPConstants.GZIP_CONTENT_ENCODING );
       theOutputStream.write( HTTPConstants.CRLF );
       theOutputStream.write( HTTPConstants.CONTENT_LENGTH_BYTES );
       theOutputStream.write( Integer.toString(bytes).getBytes() );
       theOutputStream.write( HTTPConstants.CRLFCRLF );    
       theOutputStream.write( compressor.getCompressedBytes(), 0, bytes );
       // The compressor is reset after its bytes are copied, so its next use starts empty.
       compressor.reset();
     }
     else
     { 
       theOutputStream.write( HTTPConstants.CONTENT_LENGTH_BYTES );
       // limit() is taken as the body length. It matches the bytes copied below only when the
       // buffer's position is 0 on entry.
       theOutputStream.write( Integer.toString( inputBuffer.limit() ).getBytes() );
       theOutputStream.write( HTTPConstants.CRLFCRLF );                             
       while( inputBuffer.hasRemaining() )
       {
         theOutputStream.write( inputBuffer.get() );
       }
     }
   }
   
   /**
    * Return the size of the result
    * 
    * @return size
    */
   public int getResultSize()
   {
     return theOutputStream.size();
   }
   
   /**
    * Set the result into an output buffer
    * 
    * @param outputBuffer
    */   
   public void setResult( ByteBuffer outputBuffer )
   {
     // outputBuffer needs at least getResultSize() bytes remaining, or put throws
     // BufferOverflowException.
     outputBuffer.put( theOutputStream.toByteArray() );
     outputBuffer.flip();      
   }
   
}
