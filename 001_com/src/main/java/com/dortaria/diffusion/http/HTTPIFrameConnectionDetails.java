package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.clients.HttpClient;
import com.dortaria.diffusion.clients.IframeHttpClient;
import com.dortaria.diffusion.connection.ConnectionException;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.nio.acceptor.ClientAcceptor;

import java.nio.ByteBuffer;

/**
 * This represents the connection request for an iFrame.
 * 
 */
public class HTTPIFrameConnectionDetails extends HTTPConnectionDetails 
{

  /**
   * Script prefix bytes
   */
  public static final byte[] SCRIPT_PREFIX_BYTES = "<script type=\"text/javascript\">".getBytes();
  
  /**
   * Script postfix bytes
   */
  public static final byte[] SCRIPT_POSTFIX_BYTES = "</script>".getBytes();
  
  /**
   * Parse the request and extract the parameters
   * 
   * @param request containing the data
   */
  public HTTPIFrameConnectionDetails( HTTPRequest request ) throws DiffusionException
  {
    super( request );
  }
  
  /**
   * Create a client
   * 
   * @return client
   */
  @Override
  public HttpClient createClient( ClientAcceptor acceptor ) throws DiffusionException
  {
    return new IframeHttpClient( acceptor, this );
  }
  
  /**
   * Return the client id value from the request
   */
  @Override
  public String getClientIDValue()
  {
    return getRequest().getParameter( "clientid" );
  }   
  
  /**
   * Return the data
   * 
   * @return data
   */
  @Override
  public String getData()
  {
    return getRequest().getParameter( "data" );
  }

  /**
   * Return the topic
   * 
   * @return topic
   */
  @Override
  public String getTopicValue()
  {
    return getRequest().getParameter( "topic" );  
  }
  
  /**
   * Return the user headers
   * 
   * @return user headers
   */
  @Override
  public String getUserHeaders()
  {
    return getRequest().getParameter( "uh" );  
  }
  
  /**
   * Return the timeout value
   * 
   * @return timeout
   */
  @Override
  protected long getTimeoutValue()
  {
    try
    {
      return Long.parseLong( getRequest().getParameter(  "transporttimeout" ) ) ;
    }
    catch( Exception ex )
    {
      // default when the parameter is missing or invalid
      return 300L;
    }
  }
  
  /**
   * Return the command
   * 
   * @return request command
   */
  @Override
  public int getCommand() throws DiffusionException
  {
    try 
    {
      // A missing or non-numeric method parameter marks this as not an iFrame request. The
      // DiffusionException ends processing of the request.
      int command =  Integer.parseInt( getRequest().getParameter( "method" ) );
      return command;
    }
    catch( Exception ex ) 
    {
      throw new DiffusionException( "Not a Diffusion Servlet iFrame request" );
    }
  }

  /**
   * Write a connected response back to the browser.
   * 
   * @param data to write back
   */
  @Override
  public void writeConnectedResponse( String... data ) 
      throws ConnectionException 
  {
    try 
    {
      // 400 bytes must hold the fixed script text plus data[0]. A longer data[0] overflows, and
      // the error is reported as ConnectionException.
      ByteBuffer contentBuffer = ByteBuffer.allocate( 400 );
      contentBuffer.put( SCRIPT_PREFIX_BYTES );
      contentBuffer.put( "DiffusionClient = parent.DiffusionClient;".getBytes() );
      contentBuffer.put( "DiffusionClient.diffusionTransport.connected(\"".getBytes() );
      // data must have at least one element. An empty array throws and is reported as
      // ConnectionException.
      contentBuffer.put( data[0].getBytes() );
      contentBuffer.put( "\");".getBytes() );
      contentBuffer.put( "DiffusionClient.diffusionTransport.transport.poll();".getBytes() );
      contentBuffer.put( SCRIPT_POSTFIX_BYTES );
      contentBuffer.flip();
                   
      // 1000 bytes must hold the headers written by the helper plus the script.
      ByteBuffer outputBuffer = ByteBuffer.allocate( 1000 );
      HTTPClientResponseHelper responseHelper = new HTTPClientResponseHelper( outputBuffer );
      responseHelper.setMimeType( "text/html" );
      responseHelper.setContent( contentBuffer );         
  
      // Flip so writeResponse reads the bytes the helper put into the buffer.
      outputBuffer.flip();   
      
      HTTPRequest request = getRequest();
      request.writeResponse( outputBuffer );
      // Each iFrame reply closes the request after it is written.
      request.close();
    }
    catch( Exception ex ) 
    {
      throw new ConnectionException( "Unable to write connection response", ex );
    }
  }

  /**
   * Write a rejected response back to the browser.
   */
  @Override
  public void writeRejectedResponse( ) 
      throws ConnectionException
  {
    try 
    {
      // A rejection sends the same script as an abort, calling connectionRejected in the page.
      writeAbortedResponse();
    }
    catch( Exception ex ) 
    {
      throw new ConnectionException( "Unable to write aborted response", ex );
    }
  }
  
  /**
   * Send abort response
   * 
   * @throws DiffusionException 
   */
  @Override
  public void writeAbortedResponse( ) throws DiffusionException
  {
    try 
    {
      ByteBuffer contentBuffer = ByteBuffer.allocate( 200 );
      contentBuffer.put( SCRIPT_PREFIX_BYTES );
      contentBuffer.put( "DiffusionClient = parent.DiffusionClient;".getBytes() );
      contentBuffer.put( "DiffusionClient.diffusionTransport.connectionRejected();".getBytes() );
      contentBuffer.put( SCRIPT_POSTFIX_BYTES );
      contentBuffer.flip();

      // 200 bytes must hold the headers plus the abort script, or the write fails with
      // DiffusionException.
      ByteBuffer outputBuffer = ByteBuffer.allocate( 200 );
      HTTPClientResponseHelper responseHelper = new HTTPClientResponseHelper( outputBuffer );
      responseHelper.setMimeType( "text/html" );
      responseHelper.setContent( contentBuffer );         

      outputBuffer.flip(); 
      HTTPRequest request = getRequest();
      request.writeResponse( outputBuffer );
      request.close();
    } 
    catch( Exception ex )
    {
      throw new DiffusionException( "Unable to write aborted response", ex );
    }
  }
  
  /**
   * Return the client type
   * 
   * @return type of client
   */
  @Override
  public ClientType getClientType()
  {
    return ClientType.HTTP_IFRAME;
  }

  /**
   * Set the client type. Not needed because the client type is always HTTP iFrame
   * @param type ignored
   */
  @Override
  public void setClientType( ClientType type )
  { 
  }

  /**
   * Parse the credentials
   */
  @Override
  public void parseCredentials()
  {
    // Credentials are set only when a username is present. The password may then be null.
    String userName = getRequest().getParameter( "username" );
    if( userName != null )
    {
      Credentials creds = new Credentials();
      creds.setUsername( userName );
      creds.setPassword( getRequest().getParameter( "password" ) );
      setCredentials( creds );
    }
  }
  
  /**
   * Return the sequence number
   * 
   * @return sequence number
   */
  @Override
  public int getSequenceNumber() throws DiffusionException
  {
    String number = getRequest().getParameter( "s" );
    if( number == null )
    {
      // A missing "s" parameter and a non-numeric one both throw DiffusionException, with
      // different messages.
      throw new DiffusionException( "Unable to get sequence number from message" );
    }
    
    try
    {
      return Integer.parseInt( number );
    }
    catch( NumberFormatException ex )
    {
      throw new DiffusionException( "Invalid message sequence number" );
    }
  }

}
