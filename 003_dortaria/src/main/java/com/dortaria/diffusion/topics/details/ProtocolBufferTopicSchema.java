/*
 * Holds the two names that describe a Protocol Buffer topic's schema, a proto class and a message
 * name, as an immutable value. The constructor refuses a null for either name, so equals, hashCode
 * and toString can use both fields without null checks. Equality and hashing build on the
 * TopicSchema result before adding the two strings.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ProtocolBufferTopicDetails;

import net.jcip.annotations.Immutable;

/**
 * A {@link TopicSchema} specialised for {@link ProtocolBufferTopicDetails}.
 */
@Immutable
public final class ProtocolBufferTopicSchema extends TopicSchema
        implements ProtocolBufferTopicDetails.Schema {

    private final String theProtoClass;
    private final String theMessageName;

    public ProtocolBufferTopicSchema(String protoClass, String messageName) {
        // IllegalStateException rather than IllegalArgumentException:
        // ProtocolBufferTopicDetailsImpl.Builder.build passes its fields unchecked, so a builder
        // whose message details were never set fails here.
        if ((protoClass == null) || (messageName == null)) {
            throw new IllegalStateException(
                    "Schema details must be supplied for Protocol Buffer topic details");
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
        if (super.equals(obj)) {
            // Reached only when super.equals accepts obj, and this cast assumes that means obj is
            // a ProtocolBufferTopicSchema.
            final ProtocolBufferTopicSchema other = (ProtocolBufferTopicSchema) obj;
            return theProtoClass.equals(other.theProtoClass) &&
                    theMessageName.equals(other.theMessageName);
        }
        return false;
    }


    @Override
    public int hashCode() {
        final int mult = 31;
        // With super hash h, proto class hash p and message name hash m the result is
        // 31*(31*h+p)+m, with int overflow wrapping silently.
        int hash = super.hashCode();
        hash = mult * hash + theProtoClass.hashCode();
        hash = mult * hash + theMessageName.hashCode();
        return hash;
    }


    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("Proto Class=").append(theProtoClass).
            append(", Message Name=").append(theMessageName);
        return sb.toString();
    }

}
