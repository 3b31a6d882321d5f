package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.data.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.data.metadata.xml.JAXBNode;
import com.dortaria.diffusion.data.metadata.xml.JAXBTopicDataType;

/**
 * This abstract class represents a MMessage top-level record. It is just a
 * record (as subclass) with an extra datatype.
 */
public abstract class MMessageImpl
        extends MRecordImpl
        implements MMessage {


    /** Serialization ID. */
    private static final long serialVersionUID = 1L;

    /** The datatype of the topic (of this message type). */
    private final TopicDataType theTopicDataType;

    /**
     * Constructor of a new message.
     * @param name The name of the message.
     * @param topicDataType The datatype of the topics using this message type.
     */
    public MMessageImpl(final String name, final TopicDataType topicDataType) {
        // A message has no parent and no multiplicity, so getFullName returns the bare name and
        // getMessage stops here.
        super(name, null, null); // message has all parent params null
        theTopicDataType = topicDataType;
    }

    /**
     * Recreates the message from a JAXBObject.
     * @param jaxbMessage The JAXBMessage representation of this message.
     * @throws APIException In case something goes wrong.
     */
    public MMessageImpl(final JAXBMessage jaxbMessage) throws APIException {
        super(jaxbMessage, null);
        // An unmapped topic data type makes loading fail with APIException.
        theTopicDataType = mapFromJAXB(jaxbMessage.getTopicDataType());
    }

    /**
     * Maps the JAXBTopicDataType to the topic datatype.
     * @param topicDataType the jaxb datatype.
     * @return the internal datatype.
     * @throws APIException in case of unknown datatype.
     */
    private TopicDataType mapFromJAXB(final JAXBTopicDataType topicDataType)
    throws APIException {
        // This switch and map must cover the same constants, so a new TopicDataType needs a case
        // in both. NONE has no case here, so it falls to the default and is rejected.
        switch (topicDataType) {
        case PROTOCOL_BUFFER:
            return TopicDataType.PROTOCOL_BUFFER;
        case CUSTOM:
            return TopicDataType.CUSTOM;
        case RECORD:
            return TopicDataType.RECORD;
        case SINGLE_VALUE:
            return TopicDataType.SINGLE_VALUE;
        case CHILD_LIST:
            return TopicDataType.CHILD_LIST;
        case PAGED_STRING:
            return TopicDataType.PAGED_STRING;
        case PAGED_RECORD:
            return TopicDataType.PAGED_RECORD;
        case SLAVE:
            return TopicDataType.SLAVE;
        case ROUTING:
            return TopicDataType.ROUTING;
        case SERVICE:
            return TopicDataType.SERVICE;
        case TOPIC_NOTIFY:
            return TopicDataType.TOPIC_NOTIFY;
        case REMOTE_CONTROL:
            return TopicDataType.REMOTE_CONTROL;
        case REMOTE_SERVICE:
            return TopicDataType.REMOTE_SERVICE;
        case REMOTE_CONTROL_RELAY:
            return TopicDataType.REMOTE_CONTROL_RELAY;
        case REMOTE_SERVICE_RELAY:
            return TopicDataType.REMOTE_SERVICE_RELAY;
        default:
            throw new APIException(String.format(
                "Unexpected topic datatype \"%s\"", topicDataType));
        }
    }

    /** {@inheritDoc} */
    public final TopicDataType getTopicDataType() {
        return theTopicDataType;
    }

    /** {@inheritDoc} */
    public final boolean isMessage() {
        // Returning true ends the parent walk in MNodeImpl.getMessage at this node.
        return true;
    }

    /**
     * Fills the given JAXB object with the values of this Object.
     * @param jaxbMessage The object to fill.
     */
    protected void fillJaxbObject(JAXBMessage jaxbMessage) {
        super.fillJaxbObject(jaxbMessage);
        // map returns null for NONE and for unlisted constants, and that null is what gets set
        // here.
        jaxbMessage.setTopicDataType(map(getTopicDataType()));
    }

    /**
     * Maps the topic datatype to the JAXB datatype.
     * @param topicDatatype The topic datatype.
     * @return The JAXB-datatype.
     */
    private JAXBTopicDataType map(final TopicDataType topicDatatype) {
        switch (topicDatatype) {
        case PROTOCOL_BUFFER:
            return JAXBTopicDataType.PROTOCOL_BUFFER;
        case CUSTOM:
            return JAXBTopicDataType.CUSTOM;
        case RECORD:
            return JAXBTopicDataType.RECORD;
        case SINGLE_VALUE:
            return JAXBTopicDataType.SINGLE_VALUE;
        case CHILD_LIST:
            return JAXBTopicDataType.CHILD_LIST;
        case PAGED_STRING:
            return JAXBTopicDataType.PAGED_STRING;
        case PAGED_RECORD:
            return JAXBTopicDataType.PAGED_RECORD;
        case SLAVE:
            return JAXBTopicDataType.SLAVE;
        case ROUTING:
            return JAXBTopicDataType.ROUTING;
        case SERVICE:
            return JAXBTopicDataType.SERVICE;
        case TOPIC_NOTIFY:
            return JAXBTopicDataType.TOPIC_NOTIFY;
        case REMOTE_CONTROL:
            return JAXBTopicDataType.REMOTE_CONTROL;
        case REMOTE_SERVICE:
            return JAXBTopicDataType.REMOTE_SERVICE;
        case REMOTE_CONTROL_RELAY:
            return JAXBTopicDataType.REMOTE_CONTROL_RELAY;
        case REMOTE_SERVICE_RELAY:
            return JAXBTopicDataType.REMOTE_SERVICE_RELAY;
        case NONE:
            // NONE has no JAXB equivalent. Its null is the same result as the default case.
            return null;
        default:
            return null;
        }
    }

    @Override
    public JAXBNode toJaxbObject() {
        JAXBMessage result = new JAXBMessage();
        // This calls the JAXBMessage overload, so the topic data type is written along with the
        // record data.
        fillJaxbObject(result);

        return result;
    }

    @Override
    public final String toString() {
        return "Message: " + getName();
    }

}
