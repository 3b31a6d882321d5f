package com.dortaria.diffusion.tools.extpub;

/**
 * External Publisher Send Single Message Event.
 */
public class ExternalPublisherSendSingleMessageEvent extends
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
     * Data.
     */
    private String theData;
    /**
     * Encoding.
     */
    private byte theEncoding;

    /**
     * Constructor.
     * 
     * @param source   - Source of event
     * @param topic    - Topic
     * @param clientID - Client ID
     * @param data     - Message data
     * @param encoding - Encoding type
     * 
     */
    public ExternalPublisherSendSingleMessageEvent(Object source, String topic,
            String clientID, String data, byte encoding)
    {
        // Action code 6 is what the status bar reports as "Single Message Sent". It must stay
        // distinct from 7, which is used for exclusive messages.
        super(source, 6);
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
     * @return the message encoding
     */
    public byte getEncoding()
    {
        return theEncoding;
    }

}
