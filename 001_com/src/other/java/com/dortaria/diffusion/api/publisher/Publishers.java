package com.dortaria.diffusion.api.publisher;

import com.dortaria.diffusion.DiffusionVM;
import com.dortaria.diffusion.api.ClientCategory;
import com.dortaria.diffusion.api.ClientType;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.message.MessageException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicTree;
import com.dortaria.diffusion.clients.ClientManager;
import com.dortaria.diffusion.clients.validation.ClientValidationPolicyManager;
import com.dortaria.diffusion.publisher.AuthorisationManager;
import com.dortaria.diffusion.publisher.BasePublisher;
import com.dortaria.diffusion.publisher.PublisherManager;
import com.dortaria.diffusion.publisher.PublisherTopic;
import com.dortaria.diffusion.topic.TopicTreeImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class that provides convenience services to publishers.
 * 
 * <p>
 * Utility methods supported within this class provide access to services such as topic tree navigation, the publisher
 * list and the server client counts.
 * 
 */
public final class Publishers {
    
    /**
     * Created once, when the class initialises, and never reassigned in this class.
     * Publisher.getTopicTree returns this same instance, so all publishers share it.
     */
    private static TopicTree theTopicTree = new TopicTreeImpl();
    
    /**
     * Private: this is a static utility and is never instantiated.
     */
    private Publishers() {
    }
    
    /**
     * Creates a load message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    public static TopicMessage createLoadMessage(final String topicName) throws MessageException {
        // Passes a null buffer pool; Topic.createLoadMessage decides what null means.
        return createLoadMessage(topicName, null);
    }
    
    /**
     * Creates a load message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @param bufferPool The buffer pool to source buffers from.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    public static TopicMessage createLoadMessage(final String topicName, final BufferPool bufferPool)
        throws MessageException {
        // Searches the whole shared tree, not one publisher's topics. A missing topic becomes a
        // MessageException.
        final Topic topic = getTopicTree().getTopic(topicName);
        if (topic == null) {
            throw new MessageException("Topic " + topicName + " does not exist");
        }
        return topic.createLoadMessage(bufferPool);
    }
    
    /**
     * Creates a delta message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    public static TopicMessage createDeltaMessage(final String topicName) throws MessageException {
        // Passes a null buffer pool; Topic.createDeltaMessage decides what null means.
        return createDeltaMessage(topicName, null);
    }

    /**
     * Creates a delta message of the given topic name.
     * 
     * @param topicName The name of the topic for the message.
     * @param bufferPool The buffer pool to source buffers from.
     * @return The new TopicMessage.
     * @throws MessageException if the topic does not exist.
     */
    public static TopicMessage createDeltaMessage(final String topicName, final BufferPool bufferPool)
        throws MessageException {
        // Searches the whole shared tree. A missing topic becomes a MessageException instead of a
        // NullPointerException.
        final Topic topic = getTopicTree().getTopic(topicName);
        if (topic == null) {
            throw new MessageException("Topic " + topicName + " does not exist");
        }
        return topic.createDeltaMessage(bufferPool);
    }

    /**
     * This returns the known publishers.
     * 
     * @return a new list of all publishers loaded within this server instance.
     */
    public static List<Publisher> getPublishers() {
        // Copies into a new list, so changing the result leaves the manager's registry untouched.
        List<Publisher> publishers = new ArrayList<Publisher>();
        for (BasePublisher publisher : PublisherManager.getPublishers()) {
            // Every registered BasePublisher must be a Publisher, or this cast throws
            // ClassCastException.
            publishers.add((Publisher) publisher);
        }
        return publishers;
    }
    
    /**
     * This returns a reference to the publisher indicated.
     * 
     * @param publisherIdentifier the unique identity of a publisher.
     * @return the publisher.
     */
    public static Publisher getPublisher(final String publisherIdentifier) {
        // Same cast rule as getPublishers. A null from the manager passes through the cast
        // unchanged.
        return (Publisher) PublisherManager.getPublisher(publisherIdentifier);
    }
    
    /**
     * This method returns a reference to a publisher by its name.
     * 
     * @param publisherName the name of the publisher.
     * @return a publisher instance defined with that name.
     */
    public static Publisher getPublisherByName(final String publisherName) {
        // Same cast rule as getPublishers. A null from the manager passes through the cast
        // unchanged.
        return (Publisher) PublisherManager.getPublisherByName(publisherName);
    }
    
    /**
     * This method returns the publisher that owns the given topic.
     * 
     * @param publisherTopic a topic object to be considered.
     * @return a <code>Publisher</code> instance if present; if not present a <code>null</code> is returned.
     */
    public static Publisher getPublisherForTopic(final Topic publisherTopic) {
        Publisher publisher = null;
        // instanceof is false for null and for topics that are not PublisherTopic instances, so
        // both yield null.
        if (publisherTopic instanceof PublisherTopic) {
            PublisherTopic pTopic = (PublisherTopic) publisherTopic;
            publisher = (Publisher) pTopic.getPublisher();
        }
        return publisher;
    }
    
    /**
     * This method looks up the topic name specified in the topic tree and returns the <code>Publisher</code> instance
     * that owns the topic.
     * 
     * @param topic the topic to be considered.
     * @return the publisher that owns the topic specified; null if no value can be determined.
     */
    public static Publisher getPublisherForTopic(final String topic) {
        Publisher publisher = null;
        // Reads the field directly; this is the same tree that getTopicTree returns.
        Topic publisherTopic = theTopicTree.getTopic(topic);
        // An unknown topic name yields null without attempting the owner lookup.
        if (publisherTopic != null) {
            publisher = getPublisherForTopic(publisherTopic);
        }
        return publisher;
    }

    /**
     * Get the name of this server.
     * @return The server name.
     */
    public static String getServerName() {
        // The server name comes from the VM, not from any publisher.
        return DiffusionVM.getVMName();
    }

    /**
     * Gets the <code>TopicTree</code> referring to the topic tree for this server.
     * 
     * @return A <code>TopicTree</code> instance referring to the tree for this server.
     */
    public static TopicTree getTopicTree() {
        return theTopicTree;
    }
    
    /**
     * Adds the specified <code>EventConnectionListener</code> for notifications of event connections and
     * disconnections.
     * 
     * @param eventConnectionListener The <code>EventConnectionListener</code> to add.
     * @see EventConnectionListener
     */
    public static void addEventConnectionListener(final EventConnectionListener eventConnectionListener) {
        PublisherManager.addEventConnectionListener(eventConnectionListener);
    }
    
    /**
     * Removes the specified <code>EventConnectionListener</code> for notifications of event connections and
     * disconnections.
     * 
     * @param eventConnectionListener The <code>EventConnectionListener</code> to remove.
     */
    public static void removeEventConnectionListener(final EventConnectionListener eventConnectionListener) {
        PublisherManager.removeEventConnectionListener(eventConnectionListener);
    }
    
    /**
     * Returns the client connection validation policy.
     * 
     * @return a policy instance that controls or logs permission to connect.
     */
    public static ClientConnectionValidationPolicy getClientConnectionValidationPolicy() {
        return ClientValidationPolicyManager.getConnectionPolicy();
    }
    
    /**
     * This method registers the authorisation handler.
     * 
     * @param manager an authorisation handler instance.
     */
    public static void setAuthorisationHandler(final AuthorisationHandler manager) {
        // Delegates registration entirely to AuthorisationManager.
        AuthorisationManager.setAuthorisationHandler(manager);
    }
    
    /**
     * Returns a client with the specified id.
     * 
     * @param id The client id.
     * @return A <code>Client</code> with the specified id.
     */
    public static Client getClient(final String id) {
        return ClientManager.getClient(id);
    }
    
    /**
     * Returns the set of clients known on this server.
     * 
     * @return A <code>List</code> containing the set of known <code>Client</code> instances.
     */
    public static List<Client> getClients() {
        return ClientManager.getClients();
    }
    
    /**
     * Returns the set of clients known on this server that are of the specified type.
     * 
     * @param clientType The client type.
     * @return A <code>List</code> containing the set of known <code>Client</code> instances of the specified type.
     */
    public static List<Client> getClients(final ClientType clientType) {
        return ClientManager.getClients(clientType);
    }
    
    /**
     * Returns the set of clients known on this server that are of the specified category.
     * 
     * @param clientCategory The client category.
     * @return A <code>List</code> containing the set of known <code>Client</code> instances of the specified category.
     */
    public static List<Client> getClients(final ClientCategory clientCategory) {
        return ClientManager.getClients(clientCategory);
    }
    
    /**
     * Returns the number of clients known on this server.
     * 
     * @return The number of clients currently connected to this server.
     */
    public static int getNumberOfClients() {
        return ClientManager.getNumberOfClients();
    }
    
    /**
     * Returns the number of clients known on this server that are of the specified type.
     * 
     * @param clientType The client type.
     * @return The number of clients currently connected to this server that are of the specified type.
     */
    public static int getNumberOfClients(final ClientType clientType) {
        // Builds the full list of matching clients only to count it.
        return ClientManager.getClients(clientType).size();
    }
    
    /**
     * Returns the number of clients known on this server that are of the specified category.
     * 
     * @param clientCategory The client category.
     * @return The number of clients currently connected to this server that are of the specified category.
     */
    public static int getNumberOfClients(final ClientCategory clientCategory) {
        // Builds the full list of matching clients only to count it.
        return ClientManager.getClients(clientCategory).size();
    }
}
