/*
 * Represents one publisher connection accepted by the publisher server and acts as a topic client
 * for it. The constructor builds an inbound NIO controller and blocks in acceptConnection, which
 * reads the connect message and then calls back accept to assign the client ID, reply and notify
 * the listener. Subscriptions are kept in theTopics, guarded by this object's monitor, and each
 * subscribed topic also records this client as a subscriber. Inbound messages are dispatched from
 * handleBufferMessage. Closing or losing the connection removes the client from its groups, the
 * server and every subscribed topic.
 */
package com.dortaria.diffusion.api.internal.server;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.APILogs;
import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.internal.nio.NIOInboundConnectionController;
import com.dortaria.diffusion.api.internal.nio.NIOInboundConnectionHandler;
import com.dortaria.diffusion.api.message.ClientPingMessage;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.server.PublisherServerListener;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicSet;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ClientIDGenerator;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.ack.AckManager;
import com.dortaria.diffusion.clients.groups.ClientGroups;
import com.dortaria.diffusion.connection.NIOConnectionChannel;
import com.dortaria.diffusion.connection.NIOConnectionDetails;
import com.dortaria.diffusion.data.TopicDataImpl;
import com.dortaria.diffusion.exceptions.InboundMessageException;
import com.dortaria.diffusion.message.ClientPingMessageImpl;
import com.dortaria.diffusion.message.MessageFromClientUnpacker;
import com.dortaria.diffusion.message.MessageImpl;
import com.dortaria.diffusion.message.TopicControlMessage;
import com.dortaria.diffusion.message.TopicMessageImpl;
import com.dortaria.diffusion.topic.TopicSelections;
import com.dortaria.diffusion.topic.TopicSelector;

import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

public final class PublisherServerClient
        implements TopicClient, NIOInboundConnectionHandler, InternalClient {
    /**
     * Supplies the topic tree, the topic loader, the buffer sizes and the write timeout, and is
     * told to drop this connection when it closes.
     */
    private PublisherServerRunner theServer;

    private PublisherServerListener theListener;

    /**
     * Created once in the constructor; every outbound write goes through it, and isConnected reads
     * its state.
     */
    private NIOInboundConnectionController theController;

    /**
     * Assigned only in accept, so it is null until the connect handshake finishes; toString
     * returns it for log messages.
     */
    private String theClientID;

    /**
     * Holds the selections that the publisher sets with topic-control messages; selectsTopic
     * consults them, so a subscription that is not forced takes only topics they select.
     */
    private TopicSelections theTopicSelections = new TopicSelections();

    /**
     * The subscribed PublisherServerTopics by name, in subscription order.
     */
    private LinkedHashMap<String, PublisherServerTopic> theTopics = new LinkedHashMap<String, PublisherServerTopic>();

    /**
     * Opaque value swapped by attach; this class never reads it otherwise.
     */
    private Object theAttachment = null;

    private String theReference = null;

    /**
     * Constructor.
     * 
     * @param server the publisher server
     * @param channel the connection channel
     * @param listener the listener
     * @throws Exception in case of an error
     */
    public PublisherServerClient(PublisherServerRunner server,
            SocketChannel channel,
            PublisherServerListener listener) throws Exception {
        // Both fields must be set before the controller is built and accepted: acceptConnection
        // calls back accept, which uses theListener, and the controller takes its write timeout
        // from theServer.
        theListener = listener;
        theServer = server;
        theController = new NIOInboundConnectionController(
                        channel, this, server.getWriteTimeout());
        // Reads in blocking mode until a zero byte ends the connect message, then hands the
        // channel to accept and registers with the selector. Any failure comes back as an
        // APIException, so the constructor fails.
        theController.acceptConnection();
    }

    @Override
    public void accept(final NIOConnectionChannel channel) throws Exception {
        // The client ID is generated from the remote address of the channel.
        theClientID = ClientIDGenerator.generateClientID(
                                            channel.getRemoteAddress());
        NIOConnectionDetails details = new NIOConnectionDetails(channel,
                                   (byte) 16);
        details.acceptConnection();
        details.writeConnectedResponse(theClientID);
        // Drops the buffered connect message so that it is not read again as an ordinary inbound
        // message.
        channel.clearInputBuffer();

        // The listener hears of the client only after the connected response is written. An
        // exception here propagates through acceptConnection and fails the constructor.
        theListener.clientConnected(this);
    }
    
    @Override
    public String getClientID() {
        return theClientID;
    }

    @Override
    public ClientType getClientType() {
        return ClientType.PUBLISHER;
    }

    @Override
    public boolean selectsTopic(Topic topic) {
        return theTopicSelections.selects(topic);
    }

    private TopicTree getTopicTree() {
        return theServer.getTopicTree();
    }

    @Override
    public boolean subscribe(Topic topic, boolean force) {
        // A null topic, or one already in theTopics when force is false, returns false without
        // touching the topic tree. With force true an existing subscription is run again.
        if (topic == null || (!force && isSubscribed(topic))) {
            return false;
        }
        // True only if the single topic was subscribed; without force it must also be selected by
        // theTopicSelections.
        return subscribeTopics(Collections.singleton(topic), force).size() > 0;
    }

    @Override
    public List<Topic> subscribe(TopicSet topicSet, boolean force) {
        if (topicSet != null) {
            // Resolves the set against the topic tree; a null set gives an empty list.
            return subscribeTopics(getTopicTree().getTopics(topicSet), force);
        }
        return Collections.emptyList();
    }

    /*
     * Subscribe to topics but unlike other subscribe methods, this method adds
     * the topic set to the topic selections of the publisher meaning that any
     * future topic additions that match the topic set will also be subscribed.
     */
    private void publisherSubscribe(final TopicSet topicSet) {
        if (topicSet == null) {
            return;
        }
        // The selections are recorded before subscribing, and the subscription is forced, so
        // topics matched now are taken whatever the earlier selections held. Names that match no
        // topic are then reported to the listener.
        theTopicSelections.addSubscriptions(topicSet);
        subscribeTopics(getTopicTree().getTopics(topicSet), true);
        notifyInvalidSubscriptions(topicSet);
    }

    private List<Topic> subscribeTopics(Set<Topic> topics, boolean force) {
        List<Topic> topicsSubscribed = new ArrayList<Topic>();

        if (topics == null) {
            return topicsSubscribed;
        }
        for (Topic topic : topics) {
            // Force bypasses the selections. The cast assumes every topic in the tree is a
            // PublisherServerTopic.
            if (force || selectsTopic(topic)) 
            {
            	PublisherServerTopic psTopic = (PublisherServerTopic) topic;
            	if (subscribeTopic(psTopic)) {
            		topicsSubscribed.add(topic);
            	} 
            }
        }
        return topicsSubscribed;
    }

    /**
     * Subscribe to one topic.
     * 
     * @param topic Topic
     * @return boolean true if ok and false if subscription failed.
     */
    private synchronized boolean subscribeTopic(PublisherServerTopic topic) {

        boolean loaded = false;
        String topicName = topic.getName();
        TopicDataImpl topicData = null;

        if (topic.hasData()) {
            topicData = (TopicDataImpl) topic.getData();
            try {
                topicData.lock();
            } catch (TimeoutException ex ) {
                APILogs.getLogger().warning("Unable to subscribe '"+this+"' to topic '"+topic+"' - Timed out attempting to lock data", ex);
                // A lock timeout is logged as a warning and nothing else changes.
                return false;
            }
        }

        try {

            // The entry is added before loading so that messages sent to this client while it
            // loads pass the theTopics check in sendInternal, which is reentrant on the same
            // monitor.
            theTopics.put(topicName, topic);

            // Let the topic loader load the topic for this client.
            try {
                loaded = theServer.loadTopic(topic, this);
            } catch (Throwable ex) {
                // A loader failure removes the entry again, so theTopics is left as it was before
                // the call.
                theTopics.remove(topicName);
                APILogs.getLogger().severe("Failure in Topic Loader for client '"+ this +"', topic '"+topic+"'", ex);
                return false;
            }

            // Notify listener
            try {
                // The listener learns whether the loader reported the topic as loaded; if the
                // listener throws, the entry is removed as well.
                theListener.subscription(this, topic, loaded);
            }  catch ( Throwable ex ) {
                theTopics.remove(topicName);
                APILogs.getLogger().severe("Failure in call to PublisherServerListener.subscription("+this+","+topic+")", ex);
                return false;
            }

            // The client is added as a subscriber only after the loader and the listener have both
            // succeeded, so a failure leaves the topic's subscribers unchanged.
            topic.addSubscriber(this);
            return true;
        }

        // Don't leave topic locked
        finally {
            // Runs on every path after the lock was taken, including the early returns on loader
            // or listener failure.
            if ( topicData != null ) {
                topicData.unlock();
            }
        }
    }

    private void notifyInvalidSubscriptions(TopicSet topicSet) {
        TopicTree tree = getTopicTree();

        // Only plain topic names are checked; selectors are skipped. Each name missing from the
        // tree is reported, and a listener failure is logged while the loop goes on.
        for (String topicName : topicSet) {
            if (TopicSelector.isTopicName(topicName)) {
                if (!tree.hasTopic(topicName)) {
                    try {
                        theListener.clientSubscriptionInvalid(this, topicName);
                    } catch (Throwable ex) {
                            APILogs.getLogger().severe("Failure in call to PublisherServerListener.invalidSubscription(" + this + "," + topicName + ")", ex);
                    }
                }
            }
        }
    }

    @Override
    public boolean unsubscribe(Topic topic) {
        // The local map is checked first, so a topic this client never subscribed to returns false
        // at once.
        if (isSubscribed(topic)) {
            return unsubscribeTopics(Collections.singleton(topic)).size() > 0;
        }
        return false;
    }

    @Override
    public List<Topic> unsubscribe(TopicSet topicSet) {
        if (topicSet != null) {
            return unsubscribeTopics(getTopicTree().getTopics(topicSet));
        }
        return Collections.emptyList();
    }

    private void publisherUnsubscribe(TopicSet topicSet) {
        if (topicSet != null) {
            // The set is recorded in the selections that selectsTopic consults, and then the
            // current subscriptions are removed.
            theTopicSelections.addUnsubscriptions(topicSet);
            unsubscribeTopics(getTopicTree().getTopics(topicSet));
        }
    }

   /**
    * Unsubscribes to a set of topics.
    * 
    * @param topics topic set
    * @return list of topics unsubscribed
    */
    List<Topic> unsubscribeTopics(Set<Topic> topics) {
        List<Topic> topicsUnsubscribed = new ArrayList<Topic>();

        if (topics == null) {
            return topicsUnsubscribed;
        }
        for (Topic topic : topics) {
            PublisherServerTopic psTopic = (PublisherServerTopic) topic;
            // Only topics that actually drop this subscriber count. The map entry is removed under
            // the lock, while the listener is called outside it.
            if (psTopic.removeSubscriber(this)) {
                topicsUnsubscribed.add(topic);
                synchronized (this) {
                    theTopics.remove(topic.getName());
                }
                
                // Notify listener
                try {
                    theListener.unsubscription(this, topic);
                }  catch ( Throwable ex ) {
                    APILogs.getLogger().severe("Failure in call to PublisherServerListener.unsubscription("+this+","+topic+")", ex);
                }
            }
        }
        return topicsUnsubscribed;
    }

    @Override
    public List<Topic> getTopics() {
    	// Returns a copy in subscription order, so callers cannot change theTopics through it.
    	return new ArrayList<Topic>(theTopics.values());
    }
    
    @Override
    public boolean isSubscribed(Topic topic) {
        if (topic != null) {
            return theTopics.containsKey(topic.getName());
        }
        return false;
    }

    @Override
    public boolean send(TopicMessage message) throws APIException {
        // Messages that need an ACK are rejected here, while sendMessage handles ACKs itself.
        if (message.isAckRequired()) {
            throw new APIException("ACK Not Supported");
        }
        return sendInternal(message);
    }

    @Override
    public synchronized boolean sendInternal(TopicMessage message)
            throws APIException {
        if (message == null) {
            return false;
        }
        String topicName = message.getTopicName();
        // Only messages for subscribed topics are written. A null message or an unsubscribed topic
        // returns false and nothing is sent.
        if (!theTopics.containsKey(topicName)) {
            return false;
        }

        theController.writeMessage(message);
        return true;
    }

    /**
     * Sends the ACK through AckManager before writing the message. Any exception is logged and
     * turned into false rather than thrown.
     */
    synchronized boolean sendMessage(TopicMessage message) {
        try {
            if (message.isAckRequired()) {
                AckManager.sendAck(message.getAckId(), this);
            }
            theController.writeMessage(message);
            return true;
        } catch (Exception ex) {
            APILogs.getLogger().severe("Publisher connection " + this + " failed to send message", ex);
            return false;
        }
    }

    @Override
    public boolean ping() {
        try {
            // Any failure to write the ping returns false.
            theController.writeMessage(new ClientPingMessageImpl());
            return true;
        } catch (Throwable ex) {
            return false;
        }
    }

    @Override
    public synchronized boolean close() {
        // Returns false if the connection is already down; otherwise it asks the controller to
        // close and returns true.
        if (!isConnected()) {
            return false;
        }
        theController.close(true);
        return true;
    }

    @Override
    public boolean isConnected() {
        return theController.isConnected();
    }

    @Override
    public void connectionClosed() {
        handleConnectionClosed();
    }

    @Override
    public void connectionLost() {
        handleConnectionClosed();
    }

    /**
     * An orderly close and a lost connection take the same path. Cleanup runs before the listener
     * is told, and if tidyConnection throws, clientClosed is not called and the error is only
     * logged.
     */
    private void handleConnectionClosed() {
        try {
            tidyConnection();
            theListener.clientClosed(this);
        } catch (Throwable ex) {
            APILogs.getLogger().severe("Failure in call to PublisherServerListener.clientClosed()", ex);
        }
    }

    /**
     * Order: client groups, then the server's connection registry, then topics. The topic list is
     * copied under the lock and subscribers are removed outside it. Unlike unsubscribeTopics, no
     * unsubscription callbacks are made.
     */
    private void tidyConnection() {
        removeFromClientGroups();
        theServer.removeConnection(this);
        List<PublisherServerTopic> topics;
        synchronized (this) {
            topics = new ArrayList<PublisherServerTopic>(
                theTopics.values());
        }
        for (PublisherServerTopic topic : topics) {
            topic.removeSubscriber(this);
        }
        synchronized (this) {
            theTopics.clear();
        }
    }

    /**
     * Every failure, an unrecognised message type included, is logged here and never thrown to the
     * caller. A topic-control message that is neither an add nor a remove is ignored.
     */
    @Override
    public void handleBufferMessage(final ByteBuffer buffer)
            throws InboundMessageException {
        try {
        	
        	// Unpack the message and dispatch by type
        	MessageImpl message = MessageFromClientUnpacker.unpack(buffer);
        	
        	if (message.isTopicMessage()) {
                TopicMessageImpl topicMessage = (TopicMessageImpl) message;
                theListener.messageFromPublisher(this, topicMessage);
            } else if (message.isAckMessage()) {
                AckManager.receiveAck(message.getAckId(), this);
            } else if (message.isServerPingMessage()) {
                // A server ping is echoed back unchanged.
                theController.writeMessage(message);
            } else if (message.isClientPingMessage()) {
                theListener.clientPingResponse(this, (ClientPingMessage) message);
            } else if (message.isTopicControlMessage()) {
                TopicControlMessage  topicControl = (TopicControlMessage ) message;
                TopicSet topics = topicControl.getTopicSet();
                if (topicControl.isTopicAdd()) {
                    publisherSubscribe(topics);
                } else if (topicControl.isTopicRemove()) {
                    publisherUnsubscribe(topics);
                }
            }
            else if (message.isCloseRequest()) 
            {
            	// The client asked to close, so the controller closes the connection.
            	theController.close(true);
        	} else {
        		throw new APIException("Unrecognised message " + message);            		
            }
        } catch (Throwable ex) {
        	APILogs.getLogger().severe("Publisher Server Client " + this + " failure handling inbound message", ex);
        }
    }
    
    @Override
    public final void removeFromClientGroups() {
        ClientGroups.removeClientFromGroups(this);
    }

    @Override
    public int getInputBufferSize() {
        return theServer.getInputBufferSize();
    }

    @Override
    public int getOutputBufferSize() {
        return theServer.getOutputBufferSize();
    }

    @Override
    public String getReference() {
        return theReference;
    }

    @Override
    public void setReference(String reference) {
        theReference = reference;
    }
    
    /**
     * Returns the previous attachment, which is null the first time.
     */
    @Override
    public final Object attach(final Object obj) {
        Object oldAttachment = theAttachment;
        theAttachment = obj;
        return oldAttachment;
    }

    @Override
    public final Object attachment() {
        return theAttachment;
    }

    @Override
    public String toString() {
        return this.getClientID();
    }

    @Override
    public Credentials getCredentials() {
        // Publisher connections carry no credentials, so this always returns null.
        return null;
    }
}
