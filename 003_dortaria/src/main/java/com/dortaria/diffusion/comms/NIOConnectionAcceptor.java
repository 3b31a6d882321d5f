package com.dortaria.diffusion.comms;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.comms.http.HTTPConnectionHandler;
import com.dortaria.diffusion.comms.tcp.TCPConnectionHandler;
import com.dortaria.diffusion.io.message.MessageChannelClosedReason;
import com.dortaria.diffusion.io.message.MessageChannelException;
import com.dortaria.diffusion.io.nio.Connector;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.io.nio.NIOException;
import com.dortaria.diffusion.io.nio.NIOSSLChannel;
import com.dortaria.diffusion.io.nio.NIOServerTaskHandler;
import com.dortaria.diffusion.io.nio.NIOTaskControl;
import com.dortaria.diffusion.io.nio.NIOTaskHandlerAcceptor;
import com.dortaria.diffusion.io.nio.NIOTaskReenter;
import com.dortaria.diffusion.io.nio.NIOTaskResume;
import com.dortaria.diffusion.io.nio.NIOTaskSwitchHandler;
import com.dortaria.diffusion.logs.I18nUtils;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Once a socket connection has been established to a connector it passes it to this handler.
 * In turn, this handler determines which protocol handler to use and hands its over.
 */

public final class NIOConnectionAcceptor extends NIOServerTaskHandler implements NIOTaskHandlerAcceptor
{

  /** Log */
  private static final Logger LOG = LoggerFactory.getLogger(NIOConnectionAcceptor.class);

  /** First byte of a policy file request */
  private static final byte POLICY_REQUEST_BYTE = (byte)'<';

  /** Mark when connection performs an SSL handshake */
  private boolean thisHasConnectedOverSSL = false;
  
  /**
   * Mark as an acceptor.
   */
  public boolean isAcceptor()
  {
    return (true);
  }
  
  /**
   * Called just after accepting the connection.
   * 
   * @param socketChannel
   * @param connector
   * @throws NIOException
   */
  @Override
  public void initialise(SocketChannel socketChannel, Connector connector) throws NIOException
  {
    // Initialize  
    setConnector(connector);
    // The input buffer is sized from the connector's socket conditioning settings.
    int inputBufferSize = connector.getConfig().getSocketConditioning().getInputBufferSize();
    setChannel(new NIOBufferedChannel(socketChannel, inputBufferSize));
  }
  
  /**
   * Handles the first packet received on a connection.
   * 
   * @throws MessageChannelException
   */
  @Override
  public NIOTaskControl handleInputBuffer(NIOBufferedChannel channel) throws MessageChannelException
  {
    ByteBuffer buffer = channel.getInputBuffer();
    // The absolute get reads the first byte without moving the position, so the next handler sees
    // the whole packet.
    byte firstByte = buffer.get(0);

    if (LOG.isTraceEnabled())
    {
      LOG.trace("Accepting connection: first byte is {}.", firstByte);
    }
    
    // Handle new connection ...
    Connector connector = getConnector();

    // Check to see whether we've connected over SSL
    if (connector.handlesSSLOnly() && !thisHasConnectedOverSSL && firstByte != -0x80 && firstByte != 0x16)
    {
      // An SSL-only connector refuses anything that does not open with an SSL handshake byte,
      // unless this connection has already completed a handshake.
      if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_NON_SSL_CONNECTION_ATTEMPTED_TO_SSL_CONNECTOR"), connector.getName());
      return null;
    }
    
    // Dispatch is on the first byte. -0x80 and 0x16 open SSL handshakes, the letters start HTTP
    // methods such as GET or POST, '#' goes to the TCP handler, and '<' is a policy file request.
    switch (firstByte)
    {
      // Handshake for SSL ...
      case -0x80: // Old ssl 2
      case 0x16:  // SSL 3
        
        // If supported ..
        if (connector.handlesSSL())
        {
          // Create the socket channel
          NIOSSLChannel sslChannel;
          
          try
          {
            // Create from the ssl context
            sslChannel = new NIOSSLChannel(channel.getSocketChannel(), buffer, connector.getSSLContext());
            
            // Do the handshake (may be packets left in the input buffer)
            setChannel(sslChannel);
            // The SSL channel is installed before the handshake, so later reads go through it.
            sslChannel.handShake();
            
          }
          catch (Exception ex)
          {
            if (LOG.isWarnEnabled())
            {
              // Log a single line error message indicating connector and error.
              // Exception stacktrace follows only in debug.
              LOG.warn(I18nUtils.getText("COMMS_SSL_HANDSHAKE_ERROR"),connector.getName(),ex.getMessage());
              if (LOG.isDebugEnabled())
              {
                LOG.debug("Exception stacktrace follows ..", ex);
              }
            }
            // A failed handshake rejects the connection. The stack trace is logged only at debug
            // level.
            return null;
          }
          
          // Notify we've connected over SSL
          thisHasConnectedOverSSL = true;
          
          // Check to see if any packets were included (and return as required) ...
          ByteBuffer sslBuffer = sslChannel.getInputBuffer();
          // Data already in the SSL input buffer is flipped for reading and handled by
          // re-entering, without waiting for another network read.
          if (sslBuffer.position() > 0)
          {
            sslBuffer.flip();
            // Reenter without reading
            return new NIOTaskReenter();
          }
          else
          {
            // Wait for the next packet.  
            return(new NIOTaskResume());
          }
        }
        // If SSL is unsupported, the connection falls through to the final null.
        if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_SSL_UNSUPPORTED"), connector.getName());
        break;
        
      // Trap an unexpected first byte.
      default:
        
        // Check for bad attempts to connect to Diffusion ...
        String remoteAddress = channel.getRemoteAddress();
        // Connectors can be set to ignore errors from given addresses. Otherwise the first bytes
        // are logged as hex for diagnosis.
        if (!connector.ignoresErrorsFrom(remoteAddress))
        {
          if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_UNIDENTIFIED_CONNECTION_REQUEST"), connector.getName(), Utils.byteBufferToHex(buffer, 20), remoteAddress);
        }
        // Case order does not matter here. Every case ends in a break or return, so none falls
        // through.
        break;
        
      // First letters of HTTP request methods
      case (byte)'D' :
      case (byte)'G' :
      case (byte)'H' :
      case (byte)'O' :
      case (byte)'P' :
      
        // Switch to http handler if supported ...
        if (connector.handlesHTTP())
        {
          return new NIOTaskSwitchHandler(new HTTPConnectionHandler(connector, channel));
        }
        else
        {
          if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_CONNECTOR_DOES_NOT_SUPPORT_HTTP"), connector.getName());
        }
        break;
       
      // Handle connection requests ...
      case (byte)'#' :
        if (connector.handlesClients() || connector.handlesEventPublishers())
        {
          return new NIOTaskSwitchHandler(new TCPConnectionHandler(connector, channel));
        }
        else
        {
          if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_CONNECTOR_DOES_NOT_SUPPORT_CLIENTS_OR_EVENTPUBLISHERS"), connector.getName());
        }
        break;
      
      case (byte)POLICY_REQUEST_BYTE :
        if (connector.handlesPolicyRequests())
        {
          // Reply with the policy file ..
          try
          {
            // An I/O failure while writing the policy reply closes the connection as
            // CONNECTION_LOST.
            connector.writePolicyFile(channel);
          }
          catch (NIOException ex)
          {
            // Close and abort
            throw new MessageChannelException(ex.getLocalizedMessage(), ex, MessageChannelClosedReason.CONNECTION_LOST);
          } 
        }
        else
        {
          // Ignore invalid policy file requests ...
          if (LOG.isWarnEnabled()) LOG.warn(I18nUtils.getText("COMMS_INVALID_POLICY_FILE_REQUEST"), connector.getName());
        }
        break;
    }
    // Every path that neither hands over nor resumes ends here, including a successful policy
    // reply.
    return (null);
  }
  
  /**
   * Provide a simple name for this handler (ie one without package info)
   * @return the readable name for this class 
   */
  @Override
  public String toString()
  {
    String name = super.toString();
    // For example, "a.b.NIOConnectionAcceptor@1f" becomes "NIOConnectionAcceptor@1f". A name with
    // no dot is returned unchanged.
    int index = name.lastIndexOf('.');
    if (index != -1)
    {
      name = name.substring(index+1);
    }
    return name;
  }    

}
