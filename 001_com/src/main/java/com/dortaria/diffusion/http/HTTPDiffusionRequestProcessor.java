/*
 * Handles one browser request on the HTTP transport by reading its numeric command and sending it
 * to a handler. A GET is read as iFrame connection details and any other method as XHR details.
 * Most handlers find the client by id in ClientManager and write a fixed empty 200 reply first.
 * Only after that do they act, and only when the client exists and is connected. Subscribe,
 * unsubscribe and inbound messages run under the client's inbound lock. A poll hands the request
 * to the client without replying, and a duplex command re-wraps the socket as a duplex client
 * attached to the selection key.
 */
package com.dortaria.diffusion.http;

import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.ClientCloseReason;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.clients.ClientImpl;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.clients.HTTPDuplexClient;
import com.dortaria.diffusion.clients.HttpClient;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.connection.HTTPDuplexConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.exceptions.DiffusionException;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.MessageUtils;
import com.dortaria.diffusion.nio.acceptor.Acceptor;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.Subscriber;
import com.dortaria.diffusion.publisher.events.ClientPingEvent;
import com.dortaria.diffusion.api.internal.topic.TopicAliasing;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.util.List;

/**
 * This accepts a web or HTTP duplex request and passes off to the appropriate class for processing.
 * 
 */
public class HTTPDiffusionRequestProcessor extends WebDiffusionRequestProcessor
{   
    /**
     * Normal response
     */
    public static final ThreadLocal<ByteBuffer> NORMAL_RESPONSE = new ThreadLocal<ByteBuffer>() 
    {
        // Each thread builds its own reply once and reuses it, so a buffer's position is never
        // shared between threads; 100 bytes of capacity holds the fixed header block.
        @Override
        protected ByteBuffer initialValue() 
        {
            ByteBuffer buffer = ByteBuffer.allocate(100);
            buffer.put(HTTPConstants.HTTP_200_RESPONSE_BYTES);
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.CACHE_CONTROL_BYTES);
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.CONTENT_TYPE_BYTES);
            buffer.put("text/plain".getBytes());
            buffer.put(HTTPConstants.CRLF);
            // The body is always empty, so the length is fixed at zero and the same bytes serve
            // every acknowledgement.
            buffer.put("Content-Length:0".getBytes());
            buffer.put(HTTPConstants.CRLF);
            buffer.put(HTTPConstants.CRLF);
            // Flipping sets the limit to the bytes written and the position to zero; after that
            // only rewind is needed before each reuse.
            buffer.flip();
            return buffer;
        }
    };
    
 /**
  * Construct the processor
  * 
  * @param request to process
  * @param acceptor for the request
  * @param selectionKey for the request
  * @param channel for the request
  */
 public HTTPDiffusionRequestProcessor( 
     HTTPRequest request,
     Acceptor acceptor,
     SelectionKey selectionKey,
     NIOConnectionChannel channel ) 
 {
   super( request, acceptor, selectionKey, channel );
 }
 
 /**
  * Process the request
  */
 @Override
 public void process() 
 {
   HTTPConnectionDetails clientDetail = null;
   try
   {
     // XHR or Iframe
     if( theRequest.isGet() )
     {
       // For iFrame requests the client id, topic, data and command all come from query parameters
       // such as "clientid" and "method".
       clientDetail = new HTTPIFrameConnectionDetails( theRequest );       
     }
     else
     {
       clientDetail = new HTTPXHRConnectionDetails( theRequest );              
     }
     
     // A command that cannot be parsed throws a DiffusionException, which the catch below logs
     // before closing the request; an unknown number only logs a warning and leaves the request
     // open.
     switch ( clientDetail.getCommand() ) 
     {
       case 0 : // connect
         register( clientDetail );
         break;
       case 1: // poll
         poll( clientDetail );
         break;
       case 22: // subscribe
         subscribe( clientDetail );
         break;
       case 23: // unsubscribe
         unsubscribe( clientDetail );
         break;
       case 2 : // message from client
         messageFromClient( clientDetail );
         break;                   
       case 3 : // duplex
         setUpDuplexConnection();
         break;
       case 29 : // close
         close( clientDetail );
         break;    
       case 24: // server ping request
         pingServer( clientDetail );
         break;
       case 25: // client ping response
         pingClientResponse( clientDetail );
         break;    
       case 32: // ack
         ackResponse( clientDetail );
         break;    
        default :
         theLogger.warning( "HTTPDiffusionRequestProcessor: invalid command " + clientDetail.getCommand() );
     }                
   }
   catch( Throwable ex ) 
   {
     // Every failure ends here, including a ClassCastException from a client of another type, so
     // the request is closed and no handler error reaches the caller.
     theLogger.warning( "HTTPDiffusionRequestProcessor: Error processing HTTPRequest : " + theRequest, ex );
     theRequest.close();
   } 
 }
 
 /**
  * Poll request
  * 
  * @param clientDetail from the request
  */
 private void poll( HTTPConnectionDetails clientDetail ) 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: poll " + clientDetail.getClientIDValue() );
   }
   
   // The cast expects a client that was registered over HTTP.
   HttpClient client = (HttpClient)ClientManager.getClient( clientDetail.getClientIDValue() );
   if( client == null )
   {
     theLogger.warning( "HTTPDiffusionRequestProcessor: poll. New session in poll method " + clientDetail.getClientIDValue() );
     try 
     {
       // With no session to answer, the poll gets an aborted reply, and a failure to write it is
       // dropped since nothing more can be done.
       clientDetail.writeAbortedResponse();
     }
     catch( Exception ex ) 
     {       
       // ignore
     }
     return;
   }
   
   // Client may have been closed
   if( client.isConnected() == false )
   {
     theLogger.warning( "HTTPDiffusionRequestProcessor: poll. client closed or is closing " 
                           + clientDetail.getClientIDValue() + " for reason " + client.getCloseReason()  );
     try 
     {
       // A closing client gets the same aborted reply as an unknown one.
       clientDetail.writeAbortedResponse();
     }
     catch( Exception ex ) 
     {       
       // ignore
     }
     
     return;
   }
  
   // found existing HTTP client so this is a polling connection
   client.setRequest( theRequest );
   // Nothing is written on this path; the client keeps the request and is marked as polling, then
   // made idle.
   client.setPollRequest();
   client.changeStateToIdle(); 
 }
 
 /**
  * Set up a duplex connection
  */
 private void setUpDuplexConnection( ) 
 {
   if( theLogger.isFineLogging() )
   {
     theLogger.fine( "HTTPDiffusionRequestProcessor: setUpDuplexConnection..." );
   }
   try
   {
     // The new duplex channel reuses the current socket channel and its pool buffer, and takes
     // output buffers from the acceptor's pool.
     HTTPDuplexClient client = new HTTPDuplexClient( 
           theRequest,
           theAcceptor,
           new HTTPDuplexConnectionChannel( theChannel.getSocketChannel(), 
                                            theChannel.getPoolBuffer(), 
                                            theAcceptor.getOutputBufferPool() ) );
     client.accept();
     client.setSelectionKey( theSelectionKey );
     // Attaching the client before selection resumes means later selector events for this socket
     // reach the duplex client and not this processor.
     theSelectionKey.attach(client);
     theAcceptor.resumeSelection( theSelectionKey );
   }
   catch(Exception ex)
   {
     // A failed setup is only logged; the request is neither closed nor answered here.
     theLogger.warning( "HTTPDiffusionRequestProcessor: Problem with HTTP Duplex request", ex );
   }
 }
  
 /**
  * New client request
  * 
  * @param clientDetail
  */
 private void register( HTTPConnectionDetails clientDetail ) 
   throws DiffusionException 
 {
   if( theLogger.isFineLogging() )
   {
     theLogger.fine( "HTTPDiffusionRequestProcessor: register " );
   }

   // The details object picks the client kind, so a GET yields an iFrame client. Any
   // DiffusionException from creation or accept is passed to process, which logs it and closes the
   // request.
   clientDetail.createClient( theAcceptor ).accept( );
 }
 
 /**
  * Message from client
  * 
  * @param clientDetail from the request
  */
 private void messageFromClient( HTTPConnectionDetails clientDetail ) 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: messageFromClient");
   }

   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );
   // An unknown client gets no reply at all, unlike the commands below that reply before looking
   // at the client.
   if( client == null )
   {
     theLogger.warning( "HTTPDiffusionRequestProcessor: messageFromClient, client doesn't exist " + clientDetail.getClientIDValue() );
     return;
   }
   
   clientDetail.setClientType( client.getClientType() );
   
   try
   {
     // The HTTP exchange is completed before the message is handled; a write failure goes to the
     // client and the message is dropped.
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   if( client.isConnected() == false )
   {
     theLogger.warning( "HTTP message from client " + client + 
         " but client not connected : " + client.getCloseReason() );
   }
   else
   {
     String topicName = clientDetail.getTopicValue();
     // Topic names starting with "!" are aliases; they are resolved to real names, and an unknown
     // alias drops the message.
     if( topicName.startsWith( "!" ) )
     {
       // check alias is valid
       String alias = topicName;
       topicName = TopicAliasing.getTopicName( alias );
       if( topicName == null )
       {
         theLogger.warning( "HTTP message from client " + client + 
           " specified unknown topic alias " + alias );
         return;
       }
     }
     
     List<String> userHeaders = clientDetail.getUserHeaderList();
    
     // Messages are only accepted for topics the client is subscribed to.
     Subscriber subscriber = client.getSubscriber( topicName );
     if( subscriber == null )
     {
       theLogger.warning( "HTTP message from client " + client + 
                             " for unsubscribed topic " + topicName );
       return;
     }
     
     Topic topic = subscriber.getTopic();
     try
     {
         // The message is built and sent only when the lock is granted; otherwise it is dropped
         // without a log entry.
         if( ((HttpClient)client).getInboundLock(clientDetail))
         {
             String data = clientDetail.getData();
             // Missing data is sent as an empty body, so a message with headers alone still
             // reaches the publisher.
             if( data == null )
             {
               data = "";
             }
             // Buffer size is the topic name plus one, the static header length, the data, and
             // each header plus one. For example, topic "a/b", data "hello" and headers "x" and
             // "yz" give 3+1+H+5+2+3 = 14+H bytes.
             int length = topicName.length() + 1 + MessageUtils.getStaticHeaderLength() + data.length();
             for( String item : userHeaders )
             {
               length += item.length() + 1;
             }
             
             TopicMessage message = topic.createDeltaMessage( Buffers.getPool( length ) );
             // Headers are only set when the client sent some.
             if( userHeaders.size() > 0 )
             {
               message.setHeaders( userHeaders );
             }
       
             message.put( data );
             // Rewinding lets the publisher read the message from its start.
             message.rewind();
             if( theLogger.isFineLogging() )
             {
               theLogger.fine( "HTTPDiffusionRequestProcessor: Message from Client: " + message );
             }
       
             // The received count rises only for messages actually passed to the publisher.
             client.increamentReceivedMessagesCount();
             subscriber.sendMessageToPublisher( message );
           }
     }
     catch( Exception ex )
     {
       // Build or dispatch errors are logged here, and the inbound lock is released in the finally
       // block.
       theLogger.severe( "Error processing HTTP message from client " + client, ex );
     }
     finally
     {
         ((HttpClient)client).releaseInboundLock();
     }
   }
 }
 
 /**
  * Closing the client
  * 
  * @param clientDetail from the request
  */
 private void close( HTTPConnectionDetails clientDetail )
 {
   if( theLogger.isFineLogging() )
   {
     theLogger.fine( "HTTPDiffusionRequestProcessor: Closing client " + clientDetail.getClientIDValue() );
   }

   try
   {
     // The reply is attempted before closing, and a write failure is ignored so the client is
     // still closed.
     writeEmptyResponse(); // send response back to client
   }
   catch( IOException ex )
   {
     // ignore
   }
   
   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );    

   clientDetail.getClientType();

   if( client != null )
   {
       // An unknown id needs no action beyond the reply already written.
       client.close( ClientCloseReason.CLOSED_BY_CLIENT );
   }      
 }
 
 /**
  * Subscribe request
  * 
  * @param clientDetail from the request
  */
 private void subscribe( HTTPConnectionDetails clientDetail ) 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: subscribe " + clientDetail.getTopicValue() );
   }
   
   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );

   try
   {
     // Replying first keeps the browser's request from waiting on the subscription; a write
     // failure is given to the client and the subscribe is skipped.
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   if( client != null )
   {
     if( client.isConnected() == false )
     {
       theLogger.warning( "HTTPDiffusionRequestProcessor: subscribe request for client " + client.getClientID() +                  
                             " but client not connected : " + client.getCloseReason() );
     }
     else
     {
       clientDetail.setClientType( client.getClientType() );
       // The TopicSet is built from the raw topic parameter, which may name more than one topic.
       TopicSet topicSet = new TopicSet( clientDetail.getTopicValue() );
       try
       {
           // Subscription runs only while holding the client's inbound lock, so it does not
           // interleave with an inbound message for the same client.
           if( ((HttpClient)client).getInboundLock(clientDetail))
           {
               client.clientSubscribe( topicSet );
           }
       }
       catch( Exception ex )
       {
         theLogger.warning( "HTTPDiffusionRequestProcessor: Unable to subscribe client " +  client + 
                               " to Topics - " + topicSet, ex );
       }
       finally
       {
           ((HttpClient)client).releaseInboundLock();
       }
     }
   }    
 }
 
 /**
  * Unsubscribe request
  *  
  * @param clientDetail from the request
  */
 private void unsubscribe( HTTPConnectionDetails clientDetail ) 
 {
   if( theLogger.isFineLogging() )
   {
     theLogger.fine( "HTTPDiffusionRequestProcessor: unsubscribe" );
   }

   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );

   try
   {
     // As with subscribe, the reply goes out before any unsubscribe work.
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   if( client != null )
   {
     if( client.isConnected() == false )
     {
       theLogger.warning( "HTTPDiffusionRequestProcessor: unsubscribe request for client " + client.getClientID() +                    
                            " but client not connected : " + client.getCloseReason() );
     }
     else
     {
         // Here the try and finally sit inside the lock check, so release happens only on the path
         // where the lock was obtained.
         if( ((HttpClient)client).getInboundLock(clientDetail) )
         {
           try
           {
             clientDetail.setClientType( client.getClientType() );
             client.clientUnsubscribe( new TopicSet( clientDetail.getTopicValue() ) );  
           }
           finally
           {
             ((HttpClient)client).releaseInboundLock();
           }
         }
     }
   }   
 }  
 
 /**
  * Client acknowledgement of topic stream or delta update
  *  
  * @param clientDetail from the request
  */
 private void ackResponse( HTTPConnectionDetails clientDetail ) throws IOException 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: ACK response" );
   }

   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );

   try
   {
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   // Acks are handled whether or not the client is still connected.
   if( client != null )
   {
     clientDetail.setClientType( client.getClientType() );
     List<String> userHeaders = clientDetail.getUserHeaderList();
     try
     {
       // The ack id is the first user header. An empty header list throws, and the catch below
       // logs it and continues.
       String ackId = userHeaders.remove( 0 );
       // AckManager matches the id against this client's outstanding acknowledgements.
       AckManager.receiveAck( ackId, client );
     }
     catch( Exception ex )
     {
       theLogger.severe( "HTTPDiffusionRequestProcessor: Failed to process ACK response message", ex );
     }
   }
 }
 
 /**
  * Client ping response
  * 
  * @param clientDetail from the request
  */
 private void pingClientResponse( HTTPConnectionDetails clientDetail ) throws IOException 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: ping client response" );
   }

   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );

   try
   {
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   if( client != null )
   {
     clientDetail.setClientType( client.getClientType() );
     List<String> userHeaders = clientDetail.getUserHeaderList();
     try
     {
       // The first user header must be the ping's creation time as a decimal long; anything else
       // throws NumberFormatException, which is logged.
       long creationTime = Long.parseLong( userHeaders.remove( 0 ) );
       // The reply to a server-sent ping is delivered to publishers as a client ping event.
       PublisherManager.notifyClientEvent( new ClientPingEvent( client, new ClientPingMessageImpl( creationTime ) ) );
     }
     catch( Exception ex )
     {
       theLogger.severe( "HTTPDiffusionRequestProcessor: Failed to process ping response message", ex );
     }
   }
 }
 
 /**
  * Client requesting a server ping
  * 
  * @param clientDetail from the request
  */
 private void pingServer( HTTPConnectionDetails clientDetail ) throws IOException 
 {
   if( theLogger.isFinestLogging() )
   {
     theLogger.finest( "HTTPDiffusionRequestProcessor: ping server " );
   }

   ClientImpl client = ClientManager.getClient( clientDetail.getClientIDValue() );

   try
   {
     writeEmptyResponse(); // send response back to client
   }
   catch(Throwable ex)
   {
     if( client != null )
     {
       client.handleException( ex );
     }
     return;
   }
   
   if( client != null )
   {
     // A ping from a disconnected client is logged and not answered beyond the empty HTTP reply.
     if( client.isConnected() == false )
     {
       theLogger.warning( "HTTPDiffusionRequestProcessor: ping request from client " + client.getClientID() +                   
                             " but client not connected : " + client.getCloseReason() );
     }
     else
     {
       clientDetail.setClientType( client.getClientType() );
       List<String> userHeaders = clientDetail.getUserHeaderList();
       try
       {
         long creationTime = Long.parseLong( userHeaders.remove( 0 ) );
         // The creation time is passed to the client, which produces the ping response.
         client.serverPingResponse( creationTime );
       }
       catch( Exception ex )
       {
         theLogger.severe( "HTTPDiffusionRequestProcessor: Failed to process ping message ", ex );
       }
     }         
   }
 }
 
 /**
  * Write an empty response
  * 
  * @throws IOException
  */
 private void writeEmptyResponse() throws IOException 
 {
   try 
   {
     ByteBuffer buffer = NORMAL_RESPONSE.get();
     // Rewinding restores position zero after a previous write on this thread while keeping the
     // limit set by flip.
     buffer.rewind();
     theRequest.writeResponse( buffer );
     
     // On keep-alive connections the input buffer is cleared so the next request starts empty,
     // then selection resumes to read it; otherwise the channel is closed.
     if ( theRequest.isKeepAlive() ) 
     {
       theChannel.clearInputBuffer();
       theAcceptor.resumeSelection( theSelectionKey );      
     }
     else
     {
       theChannel.close(); 
     }   
   }
   catch( Exception ex ) 
   {
     // Every failure is rethrown as an IOException so callers catch one type; only the message
     // text carries over.
     throw new IOException( ex.getLocalizedMessage() );
   }
 }
 
}
