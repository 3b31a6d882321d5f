package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * Description of the schema of a protocol buffer topic.
 */
@Immutable
public final class ProtocolBufferTopicSchema extends TopicSchema implements ProtocolBufferTopicDetails.Schema {

    /**
     * Full class name of the protocol buffer type that will be sent for messages to this topic.
     */
    private final String theProtoClass;


    /**
     * Message type name.
     */
    private final String theMessageName;

    /**
     * Constructor.
     *
     * @param protoClass
     *            The protocol buffer class name, not null
     * @param messageName
     *            The message type name, not null
     * @throws IllegalStateException
     *             If either argument is null
     */
    public ProtocolBufferTopicSchema(
        String protoClass, String messageName) {

        // Both values are rejected as IllegalStateException, matching the build() contract of the
        // builders that reach this constructor. Afterwards, neither field is ever null.
        if (protoClass == null ||
            messageName == null) {
            throw new IllegalStateException("Schema details must be supplied for Protocol Buffer topic details");
        }

        theProtoClass = protoClass;
        theMessageName = messageName;
    }

    @Override
    public String getProtoClass() {

        return theProtoClass;
    }

    @Override
    public String getMessageName() {

        return theMessageName;
    }

    @Override
    public boolean equals(Object obj) {
        // This cast is valid only because super.equals returns true just for objects of a matching
        // class. The fields are non-null by construction.
        if (super.equals(obj)) {
            ProtocolBufferTopicSchema other = (ProtocolBufferTopicSchema) obj;
            return theProtoClass.equals(other.theProtoClass) &&
                    theMessageName.equals(other.theMessageName);
        }
        return false;
    }

    @Override
    public int hashCode() {

        // Example: a base hash of 1, a class hash of 2 and a name hash of 3 give 31 * (31 * 1 + 2)
        // + 3 = 1026.
        final int mult = 31;
        int hash = super.hashCode();

        hash = mult * hash + theProtoClass.hashCode();
        hash = mult * hash + theMessageName.hashCode();

        return hash;
    }

    /**
     * Returns the proto class and message name of this schema.
     */
    @Override
    public String toString() {

        // The capacity of 100 is only a sizing hint. Longer names make the builder grow.
        StringBuilder sb = new StringBuilder(100);
                sb.append("Proto Class=").append(theProtoClass)
                  .append(", Message Name=").append(theMessageName);

        return sb.toString();
    }
}
