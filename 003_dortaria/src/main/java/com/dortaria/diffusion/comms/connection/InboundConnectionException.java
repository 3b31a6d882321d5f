package com.dortaria.diffusion.comms.connection;

import com.dortaria.diffusion.api.whois.WhoIsDetails;
import com.dortaria.diffusion.io.nio.NIOBufferedChannel;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.whois.WhoIs;
import com.dortaria.diffusion.whois.WhoIsListener;

import java.nio.channels.SocketChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Generated when an error occurs negotiating an incoming connection.
 */

public class InboundConnectionException
    extends Exception
{
    private static final Logger LOG = LoggerFactory.getLogger( InboundConnectionException.class );
    private static final long serialVersionUID = 1L;

    /**
     * Construct an InboundConnectionException with details, a message and a nested exception.
     *
     * @param channel the <code>NIOBufferedChannel</code> associated with the error
     *
     * @param message details of the exception description
     *
     * @param ex the nested exception
     */
    public InboundConnectionException( NIOBufferedChannel channel, String message, Throwable ex )
    {
        // The channel itself must be non-null because it is dereferenced here; only its socket
        // channel may be null.
        super( formatMessage( channel.getSocketChannel(), message ), ex );
    }

    /**
     * Construct an InboundConnectionException with details and a message.
     *
     * @param channel the <code>NIOBufferedChannel</code> associated with the error
     *
     * @param message details of the exception description
     */
    public InboundConnectionException( NIOBufferedChannel channel, String message )
    {
        super( formatMessage( channel.getSocketChannel(), message ) );
    }

    /**
     * Formats the exception message to include the details of the socket connection.
     *
     * @param channel The <code>SocketChannel</code> associated with this error or <code>null</code>
     *
     * @param message The message to include
     *
     * @return The message formated
     */
    private static String formatMessage( SocketChannel channel, String message )
    {
        // With no socket channel the message is returned unchanged, with no address suffix.
        if( channel == null )
        {
            return message;
        }

        StringBuilder sb = new StringBuilder( message );

        sb.append( " (from " );

        try
        {
            // The result has the form "message (from address)". If the address cannot be obtained,
            // for example on an unconnected socket, "unknown address" is used instead.
            String address = channel.socket().getInetAddress().getHostAddress();

            // Building the message also requests a WhoIs lookup for the address. Its listener only
            // logs the resolved name as a warning and never changes this message.
            sb.append( address );

            // Attempt to resolve
            WhoIs.requestLookup( address, new WhoIsListener()
            {
                /*
                 * @see com.dortaria.diffusion.whois.WhoIsListener#whoIsReponse(WhoIsDetails)
                 */
                @Override
                public void whoIsReponse( WhoIsDetails details )
                {
                    if( LOG.isWarnEnabled() )
                    {
                        LOG.warn( I18nUtils.getText( "COMMS_CONNECTION_INBOUND_INVALID" ), details.getAddress(),
                            details.getResolvedName() );
                    }
                }
            } );
        }
        catch( Throwable ex )
        {
            // The closing parenthesis below is appended on both paths.
            sb.append( "unknown address" );
        }

        sb.append( ")" );

        return sb.toString();
    }
}
