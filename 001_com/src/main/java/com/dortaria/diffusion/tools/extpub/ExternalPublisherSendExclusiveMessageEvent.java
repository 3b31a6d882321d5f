package com.dortaria.diffusion.tools.extpub;

/**
 * External Publisher Send Exclusive Message Event.
 */
public class ExternalPublisherSendExclusiveMessageEvent extends
        ExternalPublisherEvent
{
    /**
     * SerialVersionUID.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Topic.
     */
    private String theTopic;
    /**
     * Client ID.
     */
    private String theClientID;
    /**
     * Message data.
     */
    private String theData;
    /**
     * Encoding.
     */
    private byte theEncoding;

    /**
     * Constructor.
     * 
     * @param source   - source of the event
     * @param topic    - topic
     * @param clientID - client id
     * @param data     - message data
     * @param encoding - encoding type
     * 
     */
    public ExternalPublisherSendExclusiveMessageEvent(Object source,
            String topic, String clientID, String data, byte encoding)
    {
        // Action code 7 is what the status bar reports as "Exclusive Message Sent". It must stay
        // distinct from 6, which is used for single messages.
        super(source, 7);
        theTopic = topic;
        theClientID = clientID;
        theData = data;
        // There are no setters, so the values are fixed once the event is built.
        theEncoding = encoding;
    }

    /**
     * @return the topic
     */
    public String getTopic()
    {
        return theTopic;
    }

    /**
     * @return the clientID
     */
    public String getClientID()
    {
        return theClientID;
    }

    /**
     * @return the data
     */
    public String getData()
    {
        return theData;
    }

    /**
     * @return the encoding
     */
    public byte getEncoding()
    {
        return theEncoding;
    }

}
