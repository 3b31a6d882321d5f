package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.exceptions.DiffusionException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Properties;

/**
 * External Publisher Properties (stores).
 */
public class ExternalPublisherProperties
{
    /**
     * Name.
     */
    private final static String NAME            = "name";
    /**
     * Port.
     */
    private final static String PORT            = "port";
    /**
     * Server.
     */
    private final static String SERVER          = "server";
    /**
     * Topic Request.
     */
    private final static String TOPIC_REQUEST   = "topic_request";
    /**
     * Load postfix.
     */
    private final static String LOAD_POSTFIX    = ".load";
    /**
     * Send postfix.
     */
    private final static String SEND_POSTFIX    = ".send";
    /**
     * Load encoding postfix.
     */
    private final static String LOAD_ENCODING   = ".load.encoding";
    /**
     * Send encoding postfix.
     */
    private final static String SEND_ENCODING   = ".send.encoding";

    /**
     * Properties.
     */
    private Properties theProperties = null;

    /**
     * Constructor.
     */
    ExternalPublisherProperties()
    {
        // Starts empty, so every getter returns null until a value is set or a file is loaded.
        theProperties = new Properties();
    }

    /**
     * @return Name
     */
    String getName()
    {
        // Returns null when no name has been set or loaded.
        return theProperties.getProperty(NAME);
    }

    /**
     * @param name - Name of publisher
     */
    void setName(String name)
    {
        // Properties is a Hashtable, so a null value throws NullPointerException; the same holds
        // for every setter here.
        theProperties.setProperty(NAME, name);
    }

    /**
     * @return Port
     */
    String getPort()
    {
        return theProperties.getProperty(PORT);
    }

    /**
     * @param port - Port
     */
    void setPort(String port)
    {
        theProperties.setProperty(PORT, port);
    }

    /**
     * @return Server
     */
    String getServer()
    {
        return theProperties.getProperty(SERVER);
    }

    /**
     * @param server - Server string
     */
    void setServer(String server)
    {
        theProperties.setProperty(SERVER, server);
    }

    /**
     * @return Topic Request
     */
    String getTopicRequest()
    {
        return theProperties.getProperty(TOPIC_REQUEST);
    }

    /**
     * @param topicRequest - Topic request string
     */
    void setTopicRequest(String topicRequest)
    {
        theProperties.setProperty(TOPIC_REQUEST, topicRequest);
    }

    /**
     * @param topic - Topic
     * @return Topic string
     */
    String getTopicLoad(String topic)
    {
        // Per-topic keys are the topic name plus a suffix. For example, topic "prices" keeps its
        // load data under "prices.load" and its encoding under "prices.load.encoding".
        return theProperties.getProperty(topic + LOAD_POSTFIX);
    }

    /**
     * @param topic - Topic
     * @return Encoding string
     */
    String getTopicLoadEncoding(String topic)
    {
        return theProperties.getProperty(topic + LOAD_ENCODING);
    }

    /**
     * @param topic - Topic
     * @param data  - Data string
     */
    void setTopicLoad(String topic, String data)
    {
        theProperties.setProperty(topic + LOAD_POSTFIX, data);
    }

    /**
     * @param topic    - Topic
     * @param encoding - Encoding string
     */
    void setTopicLoadEncoding(String topic, String encoding)
    {
        theProperties.setProperty(topic + LOAD_ENCODING, encoding);
    }

    /**
     * @param topic - Topic
     * @return Topic String
     */
    String getTopicSend(String topic)
    {
        // Send data uses "<topic>.send" and "<topic>.send.encoding", so the load and send keys of
        // one topic never collide.
        return theProperties.getProperty(topic + SEND_POSTFIX);
    }

    /**
     * @param topic - Topic
     * @return Encoding String
     */
    String getTopicSendEncoding(String topic)
    {
        return theProperties.getProperty(topic + SEND_ENCODING);
    }

    /**
     * @param topic - Topic
     * @param send  - Topic String
     */
    void setTopicSend(String topic, String send)
    {
        theProperties.setProperty(topic + SEND_POSTFIX, send);
    }

    /**
     * @param topic    - Topic
     * @param encoding - Encoding String
     */
    void setTopicSendEncoding(String topic, String encoding)
    {
        theProperties.setProperty(topic + SEND_ENCODING, encoding);
    }

    /**
     * @param file - File to load properties from
     * @throws DiffusionException if the file cannot be read
     */
    void loadProperties(File file) throws DiffusionException
    {
        // The old values are dropped before reading. If the file cannot be opened the set stays
        // empty, and a read that fails part way leaves only what was read.
        theProperties = new Properties();
        try
        {
            FileInputStream fIS = new FileInputStream(file);
            try
            {
                theProperties.load(fIS);
            }
            finally
            {
                fIS.close();
            }
        }
        catch (IOException ex)
        {
            // FileNotFoundException is an IOException, so a missing file is reported here too.
            throw new DiffusionException("Unable to load file ", ex);
        }
    }

    /**
     * @param file - File to store properties to
     * @throws DiffusionException if the file cannot be written
     */
    void saveProperies(File file) throws DiffusionException
    {
        StringBuilder builder = new StringBuilder();

        builder.append("File created : ");
        // Properties.store writes this text as a comment line, followed by its own date line.
        builder.append(Utils.formatDateTime(new Date()));
        try
        {
            FileOutputStream out = new FileOutputStream(file);
            try
            {
                // Properties.store on a byte stream writes ISO 8859-1 and escapes other characters as
                // unicode escapes.
                theProperties.store(out, builder.toString());
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException ex)
        {
            throw new DiffusionException("Unable to save file", ex);
        }
    }

}
