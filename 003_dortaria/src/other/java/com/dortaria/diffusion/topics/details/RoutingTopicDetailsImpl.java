/*
 * Defines immutable details for a routing topic, whose schema carries no data, so one shared
 * Schema instance serves for every routing topic. Attributes add a handler string to the base
 * attributes. The Builder holds that handler and implements the attributes interface, so build()
 * passes the builder itself with the shared schema. newBuilder copies only the attributes, since
 * there is no schema state to carry.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.RoutingTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * A {@link RoutingTopicDetails} which is immutable.
 */
@Immutable
public final class RoutingTopicDetailsImpl extends TopicDetailsImpl implements RoutingTopicDetails {

    /**
     * Immutable fixed schema
     */
    @Immutable
    private static final class Schema extends TopicSchema implements RoutingTopicDetails.Schema {
        // Empty
    }

    /**
     * The single schema value: newSchema returns it whatever candidate it gets, and build() passes
     * it on each call.
     */
    public static final Schema SCHEMA = new Schema();

    public RoutingTopicDetailsImpl(TopicDetails.Schema theSchema, TopicDetails.Attributes attributes) {
        super(TopicType.ROUTING, theSchema, attributes);
    }


    @Override
    protected TopicDetails.Schema newSchema(TopicDetails.Schema candidate) throws IllegalStateException {
        // The candidate is never inspected, so a schema of any type is replaced rather than
        // rejected.
        return SCHEMA;
    }


    @Override
    protected TopicDetails.Attributes newAttributes(TopicDetails.Attributes candidate) throws IllegalStateException {
        return new Attributes(candidate);
    }


    @Override
    public RoutingTopicDetails.Builder newBuilder() {
        return new Builder(getAttributes());
    }

    /**
     * Unmodifiable view of attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements RoutingTopicDetails.Attributes {

        private final String theHandler;

        /**
         * Works for a Builder as well as an Attributes, since both implement
         * RoutingTopicDetails.Attributes.
         */
        private Attributes(TopicDetails.Attributes candidate) {
            super(candidate);
            theHandler = ((RoutingTopicDetails.Attributes) candidate).getHandler();
        }

        /**
         * Create instance.
         */
        public Attributes(BaseAttributes baseAttributes, String handler) {
            super(baseAttributes);
            theHandler = handler;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }


        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                // The handler is compared with equals, so it must be non-null here; the builder
                // keeps it non-null by starting at "" and refusing null.
                return theHandler.equals(other.theHandler);
            }
            return false;
        }


        @Override
        public int hashCode() {
            // With base hash h and handler hash k the result is 9*h+k; for the default handler ""
            // k is 0, giving 9*h.
            final int mult = 9;
            int hash = super.hashCode();
            hash = mult * hash + theHandler.hashCode();
            return hash;
        }


        @Override
        protected void appendToString(StringBuilder sb) {
            sb.append(", Handler=").append(theHandler);
        }
    }

    /**
     * Builder for routing
     *
     */
    public static final class Builder extends TopicDetailsBuilder
            <RoutingTopicDetails.Builder, RoutingTopicDetails.Schema, RoutingTopicDetails.Attributes, RoutingTopicDetails>
            implements RoutingTopicDetails.Builder, RoutingTopicDetails.Attributes {

        /**
         * The empty-string default and the null check in handler() keep this non-null for the
         * equals and hashCode of built attributes.
         */
        private String theHandler = ""; // Non-null

        public Builder() {
            // Empty
        }


        /**
         * Null attributes leave the handler at its default; non-null ones must implement
         * RoutingTopicDetails.Attributes or the cast throws.
         */
        Builder(TopicDetails.Attributes attributes) {
            super(attributes);
            if (attributes != null) {
                theHandler = ((RoutingTopicDetails.Attributes) attributes).getHandler();
            }
        }


        @Override
        public Builder reset() {
            // The base reset runs first, then the handler returns to the empty string.
            super.reset();
            theHandler = "";
            return this;
        }


        @Override
        RoutingTopicDetails.Builder thisBuilder() {
            return this;
        }


        @Override
        public RoutingTopicDetails.Builder handler(String handler) throws IllegalArgumentException {
            if (handler == null) {
                throw new IllegalArgumentException("Null handler");
            }
            theHandler = handler;
            return this;
        }


        @Override
        public String getHandler() {
            return theHandler;
        }


        @Override
        public RoutingTopicDetails build() {
            // The shared SCHEMA goes into each build, so only the builder's attributes vary
            // between instances.
            return new RoutingTopicDetailsImpl(SCHEMA, this);
        }
    }

}
