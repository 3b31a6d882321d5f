package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.SystemProperties;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.server.PublisherServer;
import com.dortaria.diffusion.api.server.PublisherServerListener;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroupManager;
import com.dortaria.diffusion.topic.TopicTreeImpl;

import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Nio thread for the PublisherServer
 */
public final class PublisherServerRunner extends Thread {

    private PublisherServer thePublisherServer;

    private int thePort;

    private PublisherServerListener theListener;

    private Selector theSelector;

    private ServerSocketChannel theServerSocketChannel;

    private boolean thisIsRunning = false;

    private TopicTreeImpl theTopicTree;

    private PublisherServerTopicManager theTopicManager;

    private ArrayList<PublisherServerClient> theConnections = new ArrayList<>();

    private volatile ClientGroupManager theClientGroupManager = null;

    private long theWriteTimeout = -1L;

    /**
     * Constructor.
     * 
     * @param server
     * @param port
     * @param listener
     */
    public PublisherServerRunner( PublisherServer server , int port , PublisherServerListener listener ) {
        setName( "Publisher Server:" + port );
        // 10 is Thread.MAX_PRIORITY.
        setPriority( 10 );
        thePublisherServer = server;
        theListener = listener;
        thePort = port;
        theTopicTree = new TopicTreeImpl();
        theTopicManager = new PublisherServerTopicManager( thePublisherServer, theTopicTree );
    }

    /**
     * Return the PublisherServerTopicManager.
     * 
     * @return PublisherServerTopicManager
     */
    public PublisherServerTopicManager getTopicManager() {
        return theTopicManager;
    }

    /**
     * Return the PublisherServer.
     * 
     * @return PublisherServer
     */
    public PublisherServer getPublisherServer() {
        return thePublisherServer;
    }

    /**
     * Return the PublisherServerListener.
     * 
     * @return PublisherServerListener
     */
    PublisherServerListener getListener() {
        return theListener;
    }

    /**
     * Return the TopicTree for this publisher server
     * 
     * @return TopicTree
     */
    public TopicTree getTopicTree() {
        return theTopicTree;
    }

    /**
     * Returns a copy taken under the lock, so callers can iterate and close connections while
     * others are added or removed.
     */
    private synchronized List<PublisherServerClient> getConnections() {
        return new ArrayList<>( theConnections );
    }

    /**
     * Get the interval to be used for write timeouts on
     * subsequent connections.
     * 
     * @return The write timeout in milliseconds (or the system default
     * write timeout if none has been set).
     */
    public long getWriteTimeout() {
        // A negative value means "never set", so the system default is read on every call.
        // setWriteTimeout rejects negatives, so -1 can only mean unset; 0 is accepted and returned
        // as is.
        if ( theWriteTimeout < 0 ) {
            return SystemProperties.getDefaultWriteTimeout();
        }
        return theWriteTimeout;
    }

    /**
     * Set the duration to be used for clients' write timeouts on
     * subsequent connections.
     * 
     * @param timeout The new write timeout for this listener in
     * milliseconds.
     * 
     * @throws APIException if an invalid timeout is passed in.
     */
    public void setWriteTimeout( long timeout )
    throws APIException {
        if ( timeout < 0 ) {
            throw new APIException( "Invalid write timeout " + timeout );
        }
        theWriteTimeout = timeout;
    }

    /**
     * Apply changes and start serving connections.
     * 
     * @throws APIException
     */
    public void startServer()
    throws APIException {
        try {
            // The selector and channel must be open and registered before start(), because run()
            // uses them without a null check.
            theSelector = Selector.open();
            theServerSocketChannel = ServerSocketChannel.open();
            ServerSocket socket = theServerSocketChannel.socket();
            // Set before bind so that sockets accepted from this channel start with this receive
            // buffer size.
            socket.setReceiveBufferSize( thePublisherServer.getInputBufferSize() );
            // 50 is the accept backlog: pending connections queued before accept.
            socket.bind( new InetSocketAddress( thePort ) , 50 );
            // Put the server socket into non-blocking mode
            theServerSocketChannel.configureBlocking( false );
            // Register the server socket channel, indicating an interest in 
            // accepting new connections
            theServerSocketChannel.register( theSelector , SelectionKey.OP_ACCEPT );
            // Start the Thread
            start();
            APILogs.getLogger().info( "Publisher Server Started" );
        } catch ( Throwable ex ) {
            // Any failure, including a second call to start() on this thread, surfaces as an
            // APIException.
            if ( theServerSocketChannel != null ) {
                try {
                    theServerSocketChannel.close();
                } catch ( Throwable ignore ) {
                }
            }
            if ( theSelector != null ) {
                try {
                    theSelector.close();
                } catch ( Throwable ignore ) {
                }
            }
            throw new APIException( "Unable to start " + this , ex );
        }
    }

    /**
     * Close the server.
     */
    public void stopServer() {
        List<PublisherServerClient> connections;
        // Resources are closed and the connection list is snapshotted under the lock. The
        // connections themselves are closed outside it, on the copy, so removals made while
        // closing do not touch the list being iterated.
        synchronized ( this ) {
            thisIsRunning = false;
            if ( theSelector != null ) {
                try {
                    // Closing the selector wakes a select() blocked in run(); the loop then ends
                    // through its outer catch. Close errors are ignored so shutdown always
                    // continues.
                    theSelector.close();
                    theSelector = null;
                } catch ( Throwable ex ) {
                }
            }
            if ( theServerSocketChannel != null ) {
                try {
                    theServerSocketChannel.close();
                    theServerSocketChannel = null;
                } catch ( Throwable ex ) {
                }
            }
            connections = getConnections();
        }
        for ( PublisherServerClient connection : connections ) {
            try {
                connection.close();
            } catch ( Throwable ex ) {
            }
        }
        // After this, a later createClientGroup starts a fresh manager.
        ClientGroupManager groupManager;
        synchronized ( this ) {
            groupManager = theClientGroupManager;
            theClientGroupManager = null;
        }
        if ( groupManager != null ) {
            groupManager.close();
        }
    }

    @Override
    public final void run() {
        thisIsRunning = true;
        int selectKeys = 0;
        SelectionKey selectionKey = null;
        try {
            while ( thisIsRunning ) {
                try {
                    // select() blocks until a key is ready or the selector is woken; a wake-up
                    // with no ready keys returns 0.
                    selectKeys = theSelector.select();
                } catch ( CancelledKeyException ignore ) {
                    // Do nothing
                    continue;
                }
                if ( selectKeys == 0 ) {
                    Thread.yield();
                    continue;
                }
                Iterator<SelectionKey> it = theSelector.selectedKeys().iterator();
                while ( it.hasNext() ) {
                    selectionKey = it.next();
                    // A key can be cancelled between select() and here, so invalid keys are
                    // skipped.
                    if ( selectionKey.isValid() ) {
                        try {
                            if ( selectionKey.isAcceptable() ) {
                                // Temporarily stop selections...accepting a new connection can take a while...
                                selectionKey.interestOps( 0 );
                                try {
                                    SocketChannel socketChannel = theServerSocketChannel.accept();
                                    try {
                                        acceptConnection( socketChannel );
                                    } catch ( Throwable ex ) {
                                        socketChannel.close();
                                        throw ex;
                                    }
                                } finally {
                                    // Re-enable selections
                                    selectionKey.interestOps( SelectionKey.OP_ACCEPT );
                                }
                            }
                        } catch ( CancelledKeyException ignore ) {
                            // Eat this... 
                        } catch ( Throwable ex ) {
                            APILogs.getLogger().warning( "Unable to accept a new connection" , ex );
                        }
                    }
                }
                // The selector never removes handled keys from the selected set itself; without
                // this clear the same keys would be reported again on the next pass.
                theSelector.selectedKeys().clear();
            }
        } catch ( Throwable ex ) {
            // Any uncaught failure ends the thread, including the closed-selector case caused by
            // stopServer.
            thisIsRunning = false;
        }
        APILogs.getLogger().info( "Server Closed" );
    }

    /**
     * Accept a newly connected client
     * 
     * @param channel
     */
    private synchronized void acceptConnection( SocketChannel channel )
    throws Exception {
        // Get the socket and apply specified buffer sizes
        Socket socket = channel.socket();
        socket.setReceiveBufferSize( thePublisherServer.getInputBufferSize() );
        socket.setSendBufferSize( thePublisherServer.getOutputBufferSize() );
        // Synchronized with removeConnection and getConnections, so the list is only changed under
        // this object's lock.
        PublisherServerClient connection = new PublisherServerClient( this , channel , theListener );
        theConnections.add( connection );
    }

    /**
     * Remove the specified connection.
     * 
     * @param connection
     */
    synchronized void removeConnection( PublisherServerClient connection ) {
        theConnections.remove( connection );
    }

    /**
     * Subscribe the specified {@link Topic} on all this PublisherServer's client connections.
     * 
     * @param topic - the topic to be subscribed.
     * @param fullRefresh - passed on to each connection's subscribe
     */
    public void subscribeClients( Topic topic , boolean fullRefresh ) {
        // Iterates a snapshot so that closing a failing connection does not disturb the loop. One
        // failure closes only that connection; the rest are still subscribed.
        for ( PublisherServerClient connection : getConnections() ) {
            try {
                connection.subscribe( topic , fullRefresh );
            } catch ( Throwable ex ) {
                APILogs.getLogger().warning( "Failed to subscribe topic " + topic + " for connection " + connection ,
                    ex );
                connection.close();
            }
        }
    }

    /**
     * Publish a message to client(s) subscribed to the topic
     * named by the message.
     * If the client is null the message will be routed to all
     * clients subscribed to the topic, otherwise
     * the message will be sent to all subscribed clients except
     * the specified one.
     * @param message The message to be sent to subscribers
     * @param client the client that should be excluded from this publish or null to include all
     * 
     * @return int The number of clients the message was routed to (0 if the message is null)
     * 
     * @throws APIException if the topic is not registered
     */
    public int publishMessage( TopicMessage message , TopicClient client )
    throws APIException {
        // A null message is not an error: it returns 0 without a topic lookup.
        if ( message == null ) {
            return 0;
        }
        String topicName = message.getTopicName();
        PublisherServerTopic topic = getTopicManager().getPublisherServerTopic( topicName );
        if ( topic == null ) {
            throw new APIException( "Topic '" + topicName + "' not registered" );
        }
        if ( message.isAckRequired() ) {
            long timeout = message.getAckTimeout();
            // An ack timeout below 1 (0 or negative) means "use the server's ack timeout".
            if ( timeout < 1 ) {
                timeout = thePublisherServer.getAckTimeout();
            }
            // The ack is registered before the publish, so it exists before any subscriber
            // receives the message.
            AckManager.createAck( message.getAckId() , theListener , timeout );
        }
        return topic.publishMessage( message , client );
    }



    /**
     * Loads the specified topic using the topic loaders from this server.
     * 
     * @param topic
     * @param client
     * @return boolean
     * @throws APIException 
     */
    boolean loadTopic( Topic topic , TopicClient client )
    throws APIException {
        // Returns false when there are no loaders or none matches the name; otherwise the loader's
        // own result.
        if ( theTopicManager.hasTopicLoaders() ) {
            TopicLoader loader = theTopicManager.getTopicLoader( topic.getName() );
            if ( loader != null ) {
                return loader.load( thePublisherServer , client , topic );
            }
        }
        return false;
    }

    /**
     * Create a client group for a specified groupName.
     * 
     * @param groupName
     * @return ClientGroup
     * @throws APIException
     */
    public ClientGroup createClientGroup( String groupName )
    throws APIException {
        // The manager is created lazily on the first group. The check is repeated inside the lock
        // so two concurrent first calls create only one manager.
        ClientGroupManager manager = theClientGroupManager;
        if ( manager == null ) {
            // This is the first group added...create a ClientGroupMAnager
            synchronized ( this ) {
                if ( theClientGroupManager == null ) {
                    theClientGroupManager = new ClientGroupManager();
                }
                manager = theClientGroupManager;
            }
        }
        PublisherServerClientGroup group = new PublisherServerClientGroup( groupName , this );
        manager.addGroup( group );
        return group;
    }

    /**
     * Get a client group for a specified groupName.
     * 
     * @param groupName
     * @return ClientGroup
     */
    public ClientGroup getClientGroup( String groupName ) {
        // Null when no group has been created since start or since stopServer.
        if ( theClientGroupManager != null ) {
            return theClientGroupManager.getGroup( groupName );
        }
        return null;
    }

    /**
     * Remove a client group for a specified groupName.
     * 
     * @param groupName
     * @return boolean - true if the group was removed; otherwise false
     */
    public final boolean removeClientGroup( String groupName ) {
        if ( theClientGroupManager != null ) {
            return theClientGroupManager.removeGroup( groupName );
        }
        return false;
    }

    /**
     * Return the input buffer size to be used for client connections.
     * 
     * @return int
     */
    int getInputBufferSize() {
        return thePublisherServer.getInputBufferSize();
    }

    /**
     * Return the output buffer size to be used for client connections.
     * 
     * @return int
     */
    int getOutputBufferSize() {
        return thePublisherServer.getOutputBufferSize();
    }

    /**
     * Return the ack timeout to be used for client connections.
     * @return long
     */
    long getAckTimeout() {
        return thePublisherServer.getAckTimeout();
    }

    /**
     * Get the ClientGroups that specified connectClient belongs to if any.
     * 
     * @param client
     * @return List<String>  - group names or empty collection if client is not in a group.
     */
    public List<String> clientInWhichGroups( TopicClient client ) {
        if ( theClientGroupManager != null ) {
            return theClientGroupManager.clientInWhichGroups( client );
        }
        // The empty list returned here is immutable.
        return Collections.emptyList();
    }

    /**
     * Return this PublisherServer's name.
     * 
     * @return String
     */
    @Override
    public String toString() {
        return getName();
    }
}
