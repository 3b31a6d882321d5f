package com.dortaria.diffusion.demos.publishers.chat;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.DefaultClientListener;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicLoader;

import java.util.HashMap;
import java.util.Vector;

/**
 * Publishes chat messages from client to client.
 *
 * <h3>Input</h3>
 *
 *   A stream of messages between clients.
 * <table border="1" cellspacing="0" cellpadding="3">
 *    <tr bgcolor="#ccccff">
 *      <th colspan="2">Message</th>
 *    </tr>
 *    <tr>
 *      <td>Format</td>
 *      <td><tt>&lt;to&gt;, &lt;content&gt;</tt></td>
 *    </tr>
 *    <tr>
 *      <td>"to"</td>
 *      <td>
 *          Where "Broadcast" indicates a broadcast message or is a clientId
 *          of the client to send the message to.
 *      </td>
 *    </tr>
 *    <tr>
 *      <td>"content"</td>
 *      <td>The chat message that the client wants to send.</td>
 *    </tr>
 * </table>
 *
 * <h3>Output</h3>
 *
 *   A stream of messages between clients.
 * <table border="1" cellspacing="0" cellpadding="3">
 *    <tr bgcolor="#ccccff">
 *      <th colspan="2">Messages</th>
 *    </tr>
 *    <tr>
 *      <td>Topic</td>
 *      <td>"Chat"</td>
 *    </tr>
 *    <tr>
 *      <td>Fields</td>
 *      <td>
 *          &lt;from&gt;, &lt;time&gt;, &lt;content&gt;
 *      </td>
 *    </tr>
 *    <tr>
 *      <td>from</td>
 *      <td>The clientId of the client that sent the message.</td>
 *    </tr>
 *    <tr>
 *      <td>time</td>
 *      <td>The time the message was received.</td>
 *    </tr>
 *    <tr>
 *      <td>content</td>
 *      <td>The text of the message as entered by the client.</td>
 *    </tr>
 * </table>
 *
 * <p>This also publishes a topic listing the subscribers to the chat service
 * <table border="1" cellspacing="0" cellpadding="3">
 *    <tr bgcolor="#ccccff">
 *      <th colspan="2">Messages</th>
 *    </tr>
 *    <tr>
 *      <td>Topic</td>
 *      <td>"Subscribers"</td>
 *    </tr>
 *    <tr>
 *      <td>Fields</td>
 *      <td>
 *          "Broadcast", followed by the clientId of each subscriber
 *      </td>
 *    </tr>
 * </table>
 */
public final class ChatServerPublisher extends Publisher {

    // The topic to publish chat messages to.
    private static final String CHAT_TOPIC = "Chat";
    private Topic theChatTopic;

    // The topic that carries a list of clients subscribed to the ChatService.
    private static final String SUBSCRIBERS_TOPIC = "Subscribers";
    private Topic theSubscribersTopic;

    // A list of broadcast messages that have entered the ChatService.
    private Vector<ChatMessage> theMessages;

    // A list of subscribers to the ChatService.
    private HashMap<String, TopicClient> theSubscribers;

    /**
    * Initialize the publisher.
    */
    @Override
    protected void initialLoad() throws APIException {
        /*
         * Setup Topics
         */
        // Get the Chat topic, adding it if it doesn't exist.
        theChatTopic = getTopic(CHAT_TOPIC);
        if (theChatTopic == null) {
            theChatTopic = addTopic(CHAT_TOPIC);
        }

        // Get the Subscribers topic, adding it if it doesn't exist.
        theSubscribersTopic = getTopic(SUBSCRIBERS_TOPIC);
        if (theSubscribersTopic == null) {
            theSubscribersTopic = addTopic(SUBSCRIBERS_TOPIC);
        }

        // Initialize the state, no messages, no subscribers
        theMessages = new Vector<ChatMessage>();
        theSubscribers = new HashMap<String, TopicClient>();

        /*
         * Setup message cache
         */
        // Register a topic loader to record new subscribers and send them
        // the broadcast messages so far.
        addTopicLoader(new TopicLoader() {

            @Override
            public boolean load(
                    TopicClient topicClient, Topic topic) throws APIException {
                synchronized (theSubscribers) {
                    theSubscribers.put(topicClient.getClientID(), topicClient);
                }
                return topicClient.send(generateChatMessages());
            }
        }, CHAT_TOPIC);

        /*
         * Setup subscribers list
         */
        // Register a topic loader to publish the subscriber list.
        addTopicLoader(new TopicLoader() {

            @Override
            public boolean load(
                    TopicClient topicClient, Topic topic)
                    throws APIException {
                publishSubscriberMessage();
                return true;
            }
        }, SUBSCRIBERS_TOPIC);

        // Register for client events.
        Publishers.addEventListener(new DefaultClientListener() {

            @Override
            public void clientClosed(Client client) {
                // Remove this client from the list of subscribers.
                synchronized (theSubscribers) {
                    theSubscribers.remove(client.getClientID());
                }
                // Publish subscriber's list.
                try {
                    publishSubscriberMessage();
                } catch (APIException ex) {
                    getLogger().warning("Failed to publish subscribers", ex);
                }
            }
        });
    }

    /**
     * Publishes the current list of subscribers.
     *
     * @throws APIException if the message cannot be created or published
     */
    private void publishSubscriberMessage() throws APIException {
        final TopicMessage message = theSubscribersTopic.createDeltaMessage();
        message.put("Broadcast");
        final HashMap<String, TopicClient> clone;
        synchronized (theSubscribers) {
            clone = new HashMap<String, TopicClient>(theSubscribers);
        }
        for (String clientId : clone.keySet()) {
            message.putFields(clientId);
        }
        publishMessage(message);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void messageFromClient(TopicMessage message, Client client)
            throws APIException {

        final LogWriter logger = getLogger();
        if (logger.isFineLogging()) {
            logger.fine("ChatPublisher got message: " + message + " from " + client);
        }

        // Start decoding the message and check that it is valid.
        final ChatMessage chatMessage = new ChatMessage(message,
                client.getClientID());

        // Generate message to publish to client.
        final TopicMessage newMessage = theChatTopic.createDeltaMessage();
        generateChatMessage(chatMessage, newMessage);

        // If we got a broadcast message add it to the general message list.
        if (chatMessage.isBroadcastMessage()) {
            // Add message to list.
            theMessages.add(chatMessage);
            // Publish the message to all clients.
            publishMessage(newMessage);
        } else {
            // It's a message to an individual.
            final TopicClient toClient;
            synchronized (theSubscribers) {
                toClient = theSubscribers.get(chatMessage.getToClientId());
            }
            if (toClient != null) {
                toClient.send(newMessage);
                if (!toClient.getClientID().equals(client.getClientID())) {
                    // To client is not the sender, send message
                    // to sender.
                    client.send(newMessage);
                }
            }
        }
    }

    /**
     * Generate full message cache load message.
     *
     * @return TopicMessage
     * @throws APIException if there's an exception
     */
    private TopicMessage generateChatMessages() throws APIException {
        final TopicMessage message = theChatTopic.createLoadMessage();

        ChatMessage chatMessage = null;
        for (int i = 0; i < theMessages.size(); i++) {
            chatMessage = theMessages.get(i);
            generateChatMessage(chatMessage, message);
        }
        return message;
    }

    private void generateChatMessage(ChatMessage chatMessage,
            TopicMessage message) throws APIException {
        message.putRecord(chatMessage.getSenderClientId(),
                chatMessage.getMessageTime(), chatMessage.getMessageContent());
    }
}
