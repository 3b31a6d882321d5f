package com.dortaria.diffusion.io.nio;

import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;
import com.dortaria.diffusion.io.InputOutputException;
import com.dortaria.diffusion.io.message.MessageChannelException;

import java.net.Socket;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * <p>This class represents a discrete acceptor which forms part of a pool 
 * of acceptors owned by a TCP connector.</p>
 **/
public final class TCPServerAcceptor
            extends TCPAcceptor
    {
    //------------------------------------------------------------------------
    // Fields
    //------------------------------------------------------------------------

    private final TCPConnector theConnector;
    private final ConcurrentLinkedQueue<NIOTask> theConnectingTasks;

    private PolicyRequestHandler thePolicyRequestHandler;

    //------------------------------------------------------------------------
    // Constructors
    //------------------------------------------------------------------------

    /**
     * <p>Constructor for TCPServerAcceptor.</p>
     * 
     * @param aThreadNumber int
     * @param aConnector TCPConnector
     * @throws InputOutputException
     */
    public TCPServerAcceptor( final int aThreadNumber,
                              final TCPConnector aConnector )
        throws InputOutputException
        {
        super( aConnector.getName() + " Acceptor " + ( 
                                                           aThreadNumber 
                                                         + 1 ) );
        
        theConnectingTasks = new ConcurrentLinkedQueue<NIOTask>();
        theConnector = aConnector;
        
        thePolicyRequestHandler = null;
        
        setInboundThreadPool( aConnector.getInboundThreadPool() );
        }
    
    //------------------------------------------------------------------------
    // Methods : TCPAcceptor implementation
    //------------------------------------------------------------------------


    @Override
    void addTask( final NIOTask aTask )
        {
        theConnectingTasks.add( aTask );
        super.addTask( aTask );
        }

    @Override
    void unregisterConnection( final NIOTask aTask )
        {
        synchronized ( theConnectingTasks )
            {
            theConnectingTasks.remove( aTask );
            }
        super.unregisterConnection( aTask );
        }
        
    @Override
    void handlerSwitched( final NIOTask aTask, final NIOTaskHandler aHandler )
        {
        // Tasks that are no longer connecting need no timeout checks
        if ( !aHandler.isConnecting() )
            {
            theConnectingTasks.remove( aTask );
            }
        super.handlerSwitched( aTask, aHandler );
        }

    //------------------------------------------------------------------------
    // Methods
    //------------------------------------------------------------------------

    /**
     * <p>Gets the connector.</p>
     * 
     * @return TCPConnector
     */
    public final TCPConnector getConnector()
        {
        return theConnector;
        }
    
    /**
     * Notifies the connector that this thread has failed.
     */
    @Override
    protected void doFail()
        {
        theConnector.acceptorFailed( this );
        }
    
    /**
     * <p>Called by the connector when a new connection has
     * been accepted. The connection gets offered to the acceptor's queue
     * so that it can be processed.</p>
     * 
     * @param aSocketChannel SocketChannel
     */
    public final void accept( final SocketChannel aSocketChannel )
        {
        if ( aSocketChannel != null )
        	{
        	getRequestQueue().offer( new SelectorQueueRequestAccept( theConnector, 
        	                                                         this, 
        	                                                         aSocketChannel ) );
        	}
        }
    
    /**
     * <p>Returns a flag indicating whether policy requests are to be processed.</p>
     * @return boolean
     */
    public final boolean handlesPolicyRequests()
        {
        return thePolicyRequestHandler != null;
        }
    
    /**
     * <p>Returns a flag indicating whether HTTP requests are to be processed.</p>
     * @return boolean
     */
    public final boolean handlesHTTP()
        {
        return( getConnector().handlesHTTP() );
        }
    
    /**
     * <p>Gets the handler for policy requests</p>
     * @return PolicyRequestHandler
     */
    public final PolicyRequestHandler getPolicyRequestHandler()
        {
        return thePolicyRequestHandler;
        }

    /**
     * Sets the handler for policy requests
     * @param aPolicyRequestHandler
     */
    protected final void setPolicyRequestHandler( final PolicyRequestHandler aPolicyRequestHandler )
        {
        thePolicyRequestHandler = aPolicyRequestHandler;
        }
    
    //------------------------------------------------------------------------
    // TCPAcceptor Methods
    //------------------------------------------------------------------------
    
    /**
     * <p>Drops tasks that have finished connecting or whose connection
     * has timed out.</p>
     */
    @Override
    protected void tidy()
        {
        Iterator<NIOTask> iter = theConnectingTasks.iterator();
        while( iter.hasNext() )
            {
            final NIOTask task = iter.next();
            try
                {
                if ( ( task != null )
                        && !task.checkIfConnecting() )
                    {
                    iter.remove();
                    }
                }
            catch( final MessageChannelException ex )
                {
                Logs.finest( task + " : Connection Timed Out" );
                iter.remove();
                }
            }
        }
    
    //------------------------------------------------------------------------
    // Socket conditioning
    //------------------------------------------------------------------------

    /**
     * <p>Conditions the given socket channel according to the connector's
     * socket conditioning configuration and marks it as non-blocking.</p>
     * 
     * @param aSocketChannel SocketChannel
     * @throws InputOutputException
     */
    public final void conditionSocket( final SocketChannel aSocketChannel )
        throws InputOutputException
        {
        try
            {
            // Get the socket
            final Socket socket = aSocketChannel.socket();
            
            // Disable lingering
            socket.setSoLinger( false, 0 );
            
            // Keep alive as configured
            final SocketConditioningConfig socketConfig = theConnector.getConfig().getSocketConditioning();
            socket.setKeepAlive( socketConfig.isKeepAlive() );

            // Set TCP No Delay
            socket.setTcpNoDelay( socketConfig.isNoDelay() );
            aSocketChannel.finishConnect();
            
            // Set the buffer size
            final int sendBufferSize = socketConfig.getOutputBufferSize(); 
            socket.setSendBufferSize( sendBufferSize );
            
            // Get the buffer size
            final int actualSendBufferSize = socket.getSendBufferSize();
            
            // Do we have the correct buffer size?
            if ( actualSendBufferSize != sendBufferSize )
                {
                // Alert if not
                final String warningMessage = "TCPServerAcceptor: Requested send buffer size not allocated" 
                                                  + ", requested: " 
                                                  + sendBufferSize 
                                                  + " allocated: " 
                                                  + actualSendBufferSize;
                Logs.warning( warningMessage );
                }
            else
                {
                Logs.finest( "TCPServerAcceptor: socket send buffer allocated: " 
                                 + actualSendBufferSize );
                }
                
            // Set non-blocking
            aSocketChannel.configureBlocking( false );
            }
        catch( final Throwable ex )
            {
            throw new InputOutputException( this + " - Unable to condition socket", ex );
            }
    	}
    }
