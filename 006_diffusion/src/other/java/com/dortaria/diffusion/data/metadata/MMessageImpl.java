/*
 * Models a message as a top-level record that also carries a topic data type. It is built either
 * from a name and type or from a parsed JAXB message, and `toJaxbObject` writes it back as a JAXB
 * message. The JAXB constructor passes a null parent, so the message is always the root of its
 * tree.
 */
package com.dortaria.diffusion.data.metadata;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBMessage;
import com.dortaria.diffusion.content.metadata.xml.JAXBNode;
import com.dortaria.diffusion.content.metadata.xml.JAXBTopicDataType;

/**
 * Base class for Message implementation.
 */
public abstract class MMessageImpl extends MRecordImpl implements MMessage {

    @SuppressWarnings("javadoc")
    private static final long serialVersionUID = 1L;

    private final TopicDataType theTopicDataType;


    @SuppressWarnings("javadoc")
    protected MMessageImpl(String aName, TopicDataType aTopicDataType) {
        super(aName);
        theTopicDataType = aTopicDataType;
    }

    @SuppressWarnings("javadoc")
    protected MMessageImpl(JAXBMessage aMessage) throws APIException {
        super(aMessage, null);
        // Conversion happens after the superclass has built every child from the JAXB record. An
        // unmapped type aborts construction with `APIException`.
        theTopicDataType = mapFromJAXB(aMessage.getTopicDataType());
    }

    private static TopicDataType mapFromJAXB(JAXBTopicDataType aTopicDataType) throws APIException {

        switch (aTopicDataType) {

        case RECORD:
            return TopicDataType.RECORD;

        }
        // Reached for every constant other than RECORD, because the switch has no default branch.
        throw new APIException(String.format("Unexpected topic datatype \"%s\"", aTopicDataType));
    }

    @Override
    public final TopicDataType getTopicDataType() {
        return theTopicDataType;
    }

    @Override
    public final boolean isMessage() {
        return true;
    }

    protected final void fillJaxbObject(JAXBMessage aJaxbMessage) {
        // The superclass call writes the name, any non-default multiplicity and all children
        // first. Only then is the message-specific topic type added.
        super.fillJaxbObject(aJaxbMessage);
        aJaxbMessage.setTopicDataType(map(getTopicDataType()));
    }

    private JAXBTopicDataType map(TopicDataType aTopicDataType) {
        switch (aTopicDataType) {
        case RECORD:
            return JAXBTopicDataType.RECORD;
        }
        // Any type other than RECORD yields null here instead of an exception.
        return null;
    }

    @Override
    public final JAXBNode toJaxbObject() {
        JAXBMessage aJaxbMessage = new JAXBMessage();
        fillJaxbObject(aJaxbMessage);
        return aJaxbMessage;
    }

    @Override
    public boolean equals(Object anObject) {
        if (super.equals(anObject)) {
            // The cast holds because `MNodeImpl.equals` has already required `anObject` to be
            // exactly this runtime class.
            return theTopicDataType.equals(((MMessageImpl) anObject).theTopicDataType);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return (37 * super.hashCode())
                + theTopicDataType.hashCode();
    }

    @Override
    public final String toString() {
        return "Message: " + getName();
    }

}
