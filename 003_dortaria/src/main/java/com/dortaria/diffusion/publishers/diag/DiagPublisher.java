package com.dortaria.diffusion.publishers.diag;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Logs;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.TopicDataFactory;
import com.dortaria.diffusion.api.data.metadata.MDataType;
import com.dortaria.diffusion.api.data.single.SingleValueTopicData;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;
import com.dortaria.diffusion.clients.manager.ClientManagerInstance;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * <p>DiagPublisher class.</p>
 */
public class DiagPublisher extends Publisher {

    // Topic named 'Diag'
    private static final String TOPIC = "Diag";

    // Diag top-level topic
    private Topic theTopic;

    // Recent messages
    private ArrayList<String> theMessages;

    // Topic Loader for my single Topic
    private DiagTopicLoader theTopicLoader;
    
    // Size of the lookback
    private static final int MESSAGES_SIZE = 10;

    private static final String ABORT="abort";

    /** {@inheritDoc} */
    @Override
    protected void initialLoad() throws APIException {
        // Look if the Diag Topic is already loaded before adding
        theTopic = getTopic(TOPIC);
        
        if ( theTopic == null ) {
            theTopic = addTopic(TOPIC);
        }

        // Manage a list of messages for repeat states
        theMessages = new ArrayList<String>(MESSAGES_SIZE);
        theMessages.add("Welcome to the Diag Server");

        // Topic loader for the real Diag topic
        theTopicLoader = new DiagTopicLoader(theMessages);

        // Try add a chinese demo
        try {
            LineNumberReader reader = Utils.createResourceReader("ChineseText.txt", "UTF-8");					
            String chineseLine = reader.readLine();		
            theMessages.add(chineseLine);
            reader.close();
        } catch(Exception e){
            // Ignore
        }

        // Add some width
        theMessages.add("xxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxxx");
                
        // Add a topic loader for the top level
        addTopicLoader(theTopicLoader, TOPIC);

    }

    /** {@inheritDoc} */
    @Override
    protected void messageFromClient(TopicMessage aMessage, Client aClient) {

        try {

            if(aMessage.getTopicName().equals(TOPIC)){
                messageToDiagTopic(aMessage, aClient);
            } else {
                Topic topic = getTopic(aMessage.getTopicName());

                if (topic != null && topic.hasData() && topic.getData() instanceof SingleValueTopicData) {
                    SingleValueTopicData topicData = (SingleValueTopicData) topic.getData();

                    // We will support simple updateAndPublish for now.
                    topicData.updateAndPublish(aMessage.asString());

                    if (aMessage.isAckPending()) {
                        aClient.acknowledge(aMessage);
                        logInfo("Acknowledging " + aMessage);
                    }
                } else {
                    logWarning(String.format("Not possible to update topic %s with message: %s", topic, aMessage));
                }
            }
        } catch (APIException ex) {
            logWarning("Unable to process message from client", ex);
        }
    }

    private void messageToDiagTopic(TopicMessage aMessage, Client aClient) throws APIException {
        // Look first for an ADD or remove
        String content = aMessage.asString();
        if (content.startsWith("add") && content.length() > 4) {
            // Parse Topic Name
            String topicName = content.substring(4).trim();

            // Create Topic Data
            SingleValueTopicData topicData = TopicDataFactory.newSingleValueData(MDataType.STRING);

            // Message used for both initialise and onSubscription/onFetch
            topicData.initialise(topicName);

            // Add Topic
            Topic topic = theTopic.addTopic(topicName, topicData);

            // Subscribe
            aClient.subscribe(topic, true);
            return;

        } else if (content.startsWith("del") && content.length() > 4) {
            // Parse Topic Name
            String topicName = content.substring(4).trim();

            Topic topic = theTopic.getTopic(topicName);

            if (topic != null) {
                topic.remove();
                logAdvice("Echo Server: Removed topic " + topic.getName());
            } else {
                logWarning("Echo Server: Topic Echo/" + topicName + " does not exist");
            }          
            return;
        } else if (content.startsWith(ABORT)) {
            // Look for a client id
            String clientID=content.substring(ABORT.length()).trim();
            if(clientID.length()>0){
                Client otherClient=ClientManagerInstance.INSTANCE.getClient(clientID);
                if(otherClient!=null){
                    otherClient.abort();
                }else{
                    logWarning("Client "+clientID+" is unknown");
                }
            }else{
                aClient.abort();
            }
        }

        // Ack?
        if (aMessage.isAckPending()) {
            if (content.startsWith("!ack")) {
                logInfo("Message from client with Ack requested and Ack response NOT sent");
            } else {
                // Acknowledge
                aClient.acknowledge(aMessage);
                logInfo("Message from client with Ack requested and Ack response sent");
            }
        }

        // Yes we got it
        logInfo("EchoServer - Message '" + aMessage
                + "' from Client '" + aClient + "'");

        // Mark the topic loader state as changed
        theTopicLoader.setDirty();

        // Manage a list of messages
        if (theMessages.size() == MESSAGES_SIZE) {
            theMessages.remove(0);
        }
        theMessages.add(content);
        
        // Create message for later send
        TopicMessage messageOut = theTopic.createDeltaMessage(3000);
        
        // Broadcast to everyone?
        boolean broadcast = false;

        // Prefix determines broadcast else send only to requester
        if (content.startsWith("b_")) {
            broadcast = true;
        }
        
        // Look for Ack requested
        if (content.startsWith("ack") || content.startsWith("b_ack")) {
            // 5 secs
            long timeout = 5000;
            int commaIndex = content.indexOf(',');
            if (commaIndex != -1) {
                String timeoutString = content.substring(commaIndex + 1);
                try {
                    timeout = Long.parseLong(timeoutString);
                } catch (Exception e) {
                    // Ignore me
                }
            }
            
            messageOut.setAckRequired();
            messageOut.setAckTimeout(timeout);
        }
        
        // Copy the headers of the incoming message
        messageOut.setHeaders(aMessage.getHeaders());
        
        if (content.equals("large")
                || content.equals("b_large")) {
            for (int i = 0; i < 50; i++) {
                messageOut.put(new String[] { "abcdefghijklmnopqustuvwxyz" });
                messageOut.put(new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ" });
            }

        } else {
            messageOut.put(new String[] { content });
        }

        // Compress?
        messageOut.setEncoding(Encoding.COMPRESS);
        
        if (broadcast) {
            // Broadcast to all subscribers
            publishMessage(messageOut);
        } else {
            // Send the same message
            aClient.send(messageOut);                
        }
    }

    /** {@inheritDoc} */
    @Override
    protected TopicMessage fetchForClient(Client aClient, Topic aTopic, List<String> aHeaders) throws APIException {
        TopicMessage message;

        // Is there data
        if (aTopic.hasData()) {
            // Delegate onFetch
            message = aTopic.getData().getLoadMessage(aClient);
        } else {
            // Get the state message from the topic loader
            message = theTopicLoader.getTopicStateMessage(aTopic);
        }

        return message;
    }


    /** {@inheritDoc} */
    @Override
    protected void messageFromEventPublisher(EventConnection aConnection, TopicMessage aMessage) {
        // Yes we got it
        logInfo("EchoServer - Message '" + aMessage
                + "' from Event Publisher '" + aConnection + "'");

        try {
            String value = aMessage.asString();
            int number = 0;
            try {
                number = Integer.parseInt(value);
                for (int i = 0; i < number; i++) {
                    TopicMessage reply = createDeltaMessage(TOPIC, 20);
                    reply.put(new String[] { "Message " + (i + 1) });

                    Logs.info("Sending " + reply);
                    aConnection.send(reply);
                }
            } catch (Exception e) {
                // Just send back 1 message with all the fields
                TopicMessage reply = createDeltaMessage(TOPIC, aMessage.length() + 15);
                
                reply.put(new String[] { "You sent me: " });

                // If any headers then add them
                List<String> headers=aMessage.getHeaders();
                if(headers.size()>0){
                    for(String header : headers){
                        reply.put(new String[] { "["+header+"]" });
                    }
                }

                // Set back same content
                reply.put(new String[] { aMessage.asString() });

                Logs.info("Sending " + reply);
                aConnection.send(reply);
            }
        } catch (APIException ex) {
            logWarning("Unable to process message from event publisher", ex);
        }
    }

    /** {@inheritDoc} */
    @Override
    public void messageNotAcknowledged(TopicMessage aMessage, List<TopicClient> someClients) {
        for(TopicClient client : someClients){
            logInfo("EchoServer - Message '" + aMessage
                + "' Not Acknowledged by Client '" + client + "'");
        }
    }
}
