package com.dortaria.diffusion.demos.publishers.echo;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.buffers.BufferPool;
import com.dortaria.diffusion.api.buffers.Buffers;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.publisher.Client;
import com.dortaria.diffusion.api.publisher.EventConnection;
import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.api.topic.TopicClient;

import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Simple server which echoes client messages assigned to the topic "Echo"
 */
public class EchoServer extends Publisher {

    private static final String TOPIC = "Echo";

    private Topic theTopic;

    private ArrayList<String> theMessages;

    private EchoTopicLoader theTopicLoader;

    private BufferPool theBufferPool;

    @Override
    protected void initialLoad() throws APIException {
        theTopic = getTopic(TOPIC);
        if (theTopic == null) {
            theTopic = addTopic(TOPIC);
        }


        // Set up the initial load messages to contain a welcome message.
        theMessages = new ArrayList<String>();
        theMessages.add("Welcome to the Echo Server");

        // Create a buffer pool of size 3000 for use by this publisher.
        // Use compression to reduce the amount of data sent to clients.
        theBufferPool = Buffers.createPool("Echo", 3000);
        theBufferPool.setDefaultEncoding(Encoding.COMPRESS);

        theTopicLoader = new EchoTopicLoader(theMessages);

        // Set up a Chinese string initially in the topic load.
        try {
            LineNumberReader reader = Utils.createResourceReader("ChineseText.txt", "UTF-8");
            String str = reader.readLine();
            theMessages.add(str);
            reader.close();
        }
        catch (Exception e) {
            // If this fails then assume that this is OK and do not do anything
        }

        addTopicLoader(theTopicLoader, TOPIC);
    }

    @Override
    protected void messageFromClient(TopicMessage message, Client client)
        throws APIException {

        String content = message.asString();

        getLogger().info("EchoServer - Message '" + message + "' from Client '" + client + "'");

        // Update Topic Loader
        theTopicLoader.setDirty();
        theMessages.add(content);

        // Publish the Message using the buffer pool
        TopicMessage messageOut = theTopic.createDeltaMessage(theBufferPool);

        // Demonstrate 'broadcast' capability
        boolean broadcast = false;
        if (content.startsWith("b_")) {
            broadcast = true;
        }

        // Demonstrate 'publish with ack' capability
        if (content.startsWith("ack") || content.startsWith("b_ack")) {

            long timeout = 5000;

            // See if the Ack message specifies an alternate timeout period.

            // For example:
            //    ack,50

            // will request an Ack from all clients published to, and it will timeout
            // after 50 milliseconds.
            int commaIndex = content.indexOf(',');
            if (commaIndex != -1) {
                String timeoutString = content.substring(commaIndex + 1);
                try {
                    timeout = Long.parseLong(timeoutString);
                }
                catch (Exception e) {
                }
            }

            messageOut.setAckRequired();
            messageOut.setAckTimeout(timeout);
        }

        messageOut.setHeaders(message.getHeaders());

        // Assume that the value of the message is just a String.
        // These are just some simple samples of large values to demonstrate
        // the use of the buffer pool and compression.

        if (content.equals("large") || content.equals("b_large")) {
            for (int i = 0; i < 50; ++i) {
                messageOut.put(new String[] { "abcdefghijklmnopqustuvwxyz" });
                messageOut.put(new String[] { "ABCDEFGHIJKLMNOPQRSTUVWXYZ" });
            }
        }
        else {
            messageOut.put(new String[] { content });
        }

        messageOut.setEncoding(Encoding.COMPRESS);

        // Publish the message either to Subscribed Clients, or merely as a response
        if (broadcast) {
            publishMessage(messageOut);
        }
        else {
            client.send(messageOut);
        }
    }

    // Only applicable for an Event Client
    @Override
    protected void messageFromEventPublisher(EventConnection eventConnection, TopicMessage message)
        throws APIException {

        getLogger().info("EchoServer - Message '" + message + "' from Event Publisher '" + eventConnection + "'");
        publishMessage(message);
    }

    // Additional method added to demonstrate Publisher Acknowledged Messages
    @Override
    public void messageNotAcknowledged(TopicMessage message, List<TopicClient> clients) {
        for (TopicClient client : clients) {
            getLogger().info("EchoServer - Message '" + message.getAckId() + "' Not Acknowledged by Client '" + client + "'");
        }
    }
}
