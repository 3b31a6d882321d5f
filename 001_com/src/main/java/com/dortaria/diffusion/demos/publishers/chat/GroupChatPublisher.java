package com.dortaria.diffusion.demos.publishers.chat;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Credentials;
import com.dortaria.diffusion.api.LogWriter;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.AuthorisationHandler;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.Publishers;
import com.dortaria.diffusion.api.topic.ClientGroup;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.api.topic.TopicLoader;
import com.dortaria.diffusion.api.topic.TopicProvider;

import java.util.HashMap;
import java.util.Vector;

/**
 * An example chat server which allows users to join multiple chat rooms/topics
 * and 'speak' in each of these rooms.  Clients can also see which 'users' are
 * in each of these rooms.
 *
 * The publisher is access controlled in that only registered users can connect
 * to the chat server, and registered users are allowed register with certain
 * chat rooms, and denied access to others.
 *
 * All of the code relating to authorising topic access is contained with this
 * class, however in a real application the authorisation handler would only
 * really be used to add attachments to Credentials.  Also, access control
 * relating to the chat could be placed elsewhere in the message publishing.
 *
 */
@SuppressWarnings("restriction")
public class GroupChatPublisher extends Publisher
    implements AuthorisationHandler {

    // Messages coming from Clients

    // User has logged in, message contains Alias
    private static final String LOGIN_COMMAND = "L";

    // Client sends message to the Chat Publisher
    private static final String SEND_COMMAND = "S";

    // Messages coming from the Publisher

    // Server has accepted the login
    private static final String OK_COMMAND = "O";

    // Server has rejected the login, eg: Alias in use
    private static final String REJECT_COMMAND = "R";

    // Server notifies that a client has joined a room
    private static final String ADD_CLIENT_COMMAND = "+";

    // Server notifies that a client has left a room
    private static final String REMOVE_CLIENT_COMMAND = "-";

    // Chat messages

    private static final String CHAT_TOPIC = "GroupChat";

    private Topic theChatTopic;

    // Chat Room Topic Names used on the server

    private static String theRoomNames[] = {
        "Development",
        "Sales",
        "HR",
        "QA",
        "Pre-Sales"
        };

    // List of Registered Users
    private HashMap<String, User> theUsersMap;

    // To keep track of when the server starts for publishing rooms

    private boolean firstTimeStarted = true;

    public GroupChatPublisher() {
    }

    @Override
    protected void initialLoad() throws APIException {

        // All clients access the main chat topic
        theChatTopic = getTopic(CHAT_TOPIC);
        if (theChatTopic == null) {
            theChatTopic = addTopic(CHAT_TOPIC);
        }

        // Set up each of the chat rooms that can be joined
        // The rooms, their topic loader and the registered users are only
        // set up the first time that the publisher is started.
        if (firstTimeStarted) {

            for (String roomName : theRoomNames) {
                createClientGroup(roomName);
                Topic roomTopic = addTopic(CHAT_TOPIC + "/" + roomName);

                // First Message to display when joining a room

                GroupChatMessage chatMessage =
                    new GroupChatMessage("Welcome to the " + roomName + " room",
                    "System");
                Vector<GroupChatMessage> messages = new Vector<GroupChatMessage>();
                messages.add(chatMessage);
                roomTopic.attach(messages);
            }

            addTopicLoader(new TopicLoader() {

                @Override
                public boolean load(TopicProvider provider, TopicClient client,
                    Topic topic) throws APIException {

                    TopicMessage loadMessage = topic.createLoadMessage();

                    // Get the Client Group for this Chat Room
                    ClientGroup group = (ClientGroup) provider
                        .getClientGroup(topic.getNodeName());

                    Record record = new Record();

                    // Existing users in this chat room

                    for (TopicClient groupClient : group.getClients()) {
                        record.addFields(groupClient.getReference() + " - "
                            + group.getName());
                    }

                    if (record.getFields().size() == 0) {
                        record.addFields(" ");
                    }

                    loadMessage.putRecords(record);

                    // Add a new user to this chat room

                    group.addClient(client);

                    // Message History

                    Vector<GroupChatMessage> messages = (Vector<GroupChatMessage>) topic
                        .attachment();
                    for (GroupChatMessage message : messages) {

                        record = new Record();

                        record.addFields(message.getSenderClientId(),
                            message.getMessageTime(),
                            message.getMessageContent());

                        loadMessage.putRecords(record);
                    }

                    client.send(loadMessage);

                    TopicMessage userMessage = topic.createDeltaMessage();
                    userMessage.setHeaders(ADD_CLIENT_COMMAND);
                    userMessage.putFields(client.getReference()
                        + " - " + group.getName());
                    group.sendExclusive(userMessage, client);

                    // Allow the update of the topic by the server to occur.
                    return true;
                }

            }, CHAT_TOPIC + "/.*");

            // Set up the Registered Users
            theUsersMap = new HashMap<String, User>();

            User alice = new User("alice");
            alice.addRoom("Development");
            alice.addRoom("Sales");
            alice.addRoom("Pre-Sales");
            theUsersMap.put("alice", alice);

            User bob = new User("bob");
            bob.addRoom("Development");
            bob.addRoom("QA");
            bob.addRoom("Pre-Sales");
            theUsersMap.put("bob", bob);

            User carol = new User("carol");
            carol.addRoom("Development");
            carol.addRoom("QA");
            carol.setCanWriteMessages(false);
            theUsersMap.put("carol", carol);

        }

        firstTimeStarted = false;
    }

    @Override
    protected void publisherStarted() throws APIException {
        Publishers.setAuthorisationHandler(this);
    }

    @Override
    protected void publisherStopping() throws APIException {
        Publishers.setAuthorisationHandler(null);
    }

    @Override
    protected boolean isStoppable() {
        return true;
    }

    @Override
    protected void messageFromClient(TopicMessage message, Client client)
        throws APIException {

        final LogWriter logger = getLogger();

        if (logger.isFineLogging()) {
            logger.fine("ChatPublisher got message: " + message + " from "
                + client);
        }

        String command = message.getHeader(0);

        // Check if the request is to Login with a particular Nickname
        if (command.equals(LOGIN_COMMAND)) {

            // Check if the alias is not already taken

            String alias = message.asString();

            TopicMessage responseMessage = theChatTopic.createDeltaMessage();

            if (checkForExistingAlias(alias)) {
                responseMessage.setHeaders(REJECT_COMMAND);
                responseMessage.putFields("Alias already taken");
                client.send(responseMessage);
            }
            else {
                if (logger.isFineLogging()) {
                    logger.fine("Chat Publisher login for client "
                        + client.getClientID() + " with alias " + alias);
                }

                // Allow the login, storing the alias as the client reference

                client.setReference(alias);

                // Server responds by returning the current chat rooms

                responseMessage.setHeaders(OK_COMMAND);

                for (String room : theRoomNames) {
                    responseMessage.putFields(room);
                }

                client.send(responseMessage);
            }
        }
        // Message from the client to send a message to a set of chat rooms
        else if (command.equals(SEND_COMMAND)) {

            Credentials creds = client.getCredentials();
            User user = (creds == null) ? null : (User)creds.attachment();
            if (user == null || !user.canWriteMessages()) {
                return;
            }

            // First record contains the chosen chat rooms
            Record rooms = message.nextRecord();

            // Second record contains just the message
            String sentMessage = message.nextRecord().getField(0);

            // Format message
            GroupChatMessage chatMessage =
                new GroupChatMessage(sentMessage, (String)client.getReference());

            // Loop through all of the chosen chat rooms

            for (String room : rooms.getFields()) {

                Topic topic = getTopic(room);
                if (topic == null || !user.isAllowedRoom(topic.getNodeName())) {
                    continue;
                }
                ClientGroup group = getClientGroup(topic.getNodeName());

                Vector<GroupChatMessage> messages = (Vector<GroupChatMessage>) topic
                    .attachment();

                messages.add(chatMessage);

                TopicMessage responseMessage = topic.createDeltaMessage();

                responseMessage.setHeaders(SEND_COMMAND);
                responseMessage.putRecords(
                    new Record (chatMessage.getSenderClientId(),
                                chatMessage.getMessageTime(),
                                chatMessage.getMessageContent()));

                group.send(responseMessage);
            }
        }
    }

    @Override
    protected void unsubscription(Client client, Topic topic)
        throws APIException {

        // Get the chat room (ClientGroup) for this topic
        ClientGroup group = getClientGroup(topic.getNodeName());

        if (group != null) {

            // Remove the current user
            group.removeClient(client);

            // Update the other users in this group
            TopicMessage message = topic.createDeltaMessage();
            message.setHeaders(REMOVE_CLIENT_COMMAND);

            message.putFields(client.getReference() + " - "
                + group.getName());
            group.sendExclusive(message, client);
        }
    }

    @Override
    protected void subscription(Client client, Topic topic, boolean loaded)
        throws APIException {

        getLogger().finest("Subscription: " + topic.getName());

        // If the subscription is for the main chat topic
        // display the available chat rooms

        if (topic.getName().equals(CHAT_TOPIC)) {

            TopicMessage responseMessage = theChatTopic.createDeltaMessage();

            responseMessage.setHeaders(OK_COMMAND);

            for (String room : theRoomNames) {
                responseMessage.putFields(room);
            }

            client.send(responseMessage);
        }
    }

    /**
     * Check If the client alias is already taken
     *
     * @param alias the alias to look for
     * @return boolean
     */
    private boolean checkForExistingAlias(String alias) {

        for (Client subscribedClient : getClients(theChatTopic)) {

            String ref = (String) subscribedClient.getReference();

            if (ref == null) {
                continue;
            }

            if (alias.equals(ref)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean canConnect(Client client) {
        getLogger().info("Authorisation Handler: canConnect " + client.getCredentials());

        // Must be logged in
        Credentials creds = client.getCredentials();
        if (creds == null)
            return false;

        String username = creds.getUsername().toLowerCase();

        // Must be a registered user
        User user = (User)theUsersMap.get(username);
        if (user != null) {

            // Store the User in the Credentials, will be available for all other Authorisation Handler Callbacks
            creds.attach(user);
            return true;
        }

        return false;
    }

    @Override
    public boolean canSubscribe(Client client, Topic topic) {
        getLogger().info("Authorisation Handler: canSubscribe " + client.getCredentials());

        // Allow subscription to the top-level topic, as this then goes on to subscribe to the room topics
        // , which this will also get a callback for.
        if (topic.getName().equals(CHAT_TOPIC))
            return true;

        User user = (User)client.getCredentials().attachment();

        return user.isAllowedRoom(topic.getNodeName());
    }


    @Override
    public boolean canWrite(Client client, Topic topic) {

        getLogger().info("Authorisation Handler: canWrite " + client.getCredentials());

        User user = (User)client.getCredentials().attachment();

        return user.canWriteMessages();

    }
}
