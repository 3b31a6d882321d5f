/*
 * Describes a service topic: the common topic details plus a service type, a handler and a request
 * timeout. The immutable Attributes keep these three values together in one ServiceDetail, which
 * supplies the equality, hash and text for that part. The Builder holds the same values as
 * separate fields with defaults and checks each setter's input. build() passes the builder itself
 * as the attributes of a new ServiceTopicDetailsImpl, and newAttributes copies any
 * ServiceTopicDetails.Attributes into a ServiceDetail-backed snapshot. newBuilder() seeds a
 * Builder from the stored values, and all instances share one empty SCHEMA.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

/**
 * Implementation of {@link ServiceTopicDetails}.
 *
 */
@Immutable
public final class ServiceTopicDetailsImpl extends TopicDetailsImpl implements ServiceTopicDetails {

    /**
     * The Schema constructor is private, so this is the only instance; newSchema and build both
     * reuse it.
     */
    public static final Schema SCHEMA = new Schema();

    /**
     * Constructor.
     * 
     * @param schema the schema
     * @param attributes the attributes
     */
    public ServiceTopicDetailsImpl(TopicDetails.Schema schema, TopicDetails.Attributes attributes) {
        super(TopicType.SERVICE, schema, attributes);
    }

    @Override
    protected TopicDetails.Schema newSchema(com.dortaria.diffusion.client.topics.details.TopicDetails.Schema schema) throws IllegalStateException {
        // The supplied schema is ignored, because service topics carry no schema data.
        return SCHEMA;
    }

    @Override
    protected TopicDetails.Attributes newAttributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) throws IllegalStateException {
        // Makes an independent copy, so a Builder passed in as attributes can keep changing
        // without affecting the result.
        return new Attributes(attributes);
    }

    @Override
    public Builder newBuilder() {
        // Returns the concrete Builder type. The builder is filled from the current attributes, so
        // it can produce a modified copy.
        return new Builder(getAttributes());
    }

    @Immutable
    public static final class Schema extends TopicSchema implements ServiceTopicDetails.Schema {
        private Schema() {
        }
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements ServiceTopicDetails.Attributes {

        private final ServiceDetail theServiceDetail;

        private Attributes(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes from) {
            super(from);
            ServiceTopicDetails.Attributes attributes = (ServiceTopicDetails.Attributes) from;
            // Reads the three service values through the interface getters and packs them into one
            // ServiceDetail. A source that is not a ServiceTopicDetails.Attributes fails the cast
            // above with ClassCastException.
            theServiceDetail = new ServiceDetail(attributes.getServiceType(), attributes.getHandler(), attributes.getRequestTimeout());
        }
        
        /**
         * Constructor.
         * 
         * @param baseAttributes the attributes common to all topic types
         * @param serviceDetail the service detail
         */
        public Attributes(BaseAttributes baseAttributes, ServiceDetail serviceDetail) {
            super(baseAttributes);
            theServiceDetail = serviceDetail;
        }

        @Override
        public String getHandler() {
            // The three getters delegate to the ServiceDetail, so this class keeps no separate
            // copies of these values.
            return theServiceDetail.getServiceHandler();
        }

        @Override
        public String getServiceType() {
            return theServiceDetail.getServiceType();
        }

        @Override
        public long getRequestTimeout() {
            return theServiceDetail.getRequestTimeout();
        }

        @Override
        public boolean equals(Object obj) {
            if (super.equals(obj)) {
                // The cast is safe because super.equals returned true only for an object of
                // exactly this class.
                return theServiceDetail.equals(((Attributes) obj).theServiceDetail);
            }
            else {
                return false;
            }
        }

        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // Uses the same multiplier-9 scheme as the other topic types. For example, a base hash
            // of 10 and a detail hash of 4 give 10 * 9 + 4 = 94.
            hash = (hash * mult) + theServiceDetail.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(StringBuilder sb) {
            // Appends the ServiceDetail text after the common values written by toString in the
            // base class.
            sb.append(", ").append(theServiceDetail.toString());
        }

        /**
         * Holds the three service-specific values. It is equal only to an object of exactly the
         * same class whose three fields are all equal.
         */
        @Immutable
        public static class ServiceDetail {

            private final String theServiceType;
            private final String theServiceHandler;
            private final long theRequestTimeout;

            /**
             * Constructor.
             * 
             * @param serviceType the service type
             * @param serviceHandler the service handler class
             * @param requestTimeout the request timeout
             */
            public ServiceDetail(String serviceType, String serviceHandler, long requestTimeout) {
                theServiceType = serviceType;
                theServiceHandler = serviceHandler;
                theRequestTimeout = requestTimeout;
            }

            public String getServiceType() {
                return theServiceType;
            }

            public String getServiceHandler() {
                return theServiceHandler;
            }

            public long getRequestTimeout() {
                return theRequestTimeout;
            }

            @Override
            public boolean equals(Object obj) {
                if ((obj == null) || !getClass().equals(obj.getClass())) {
                    return false;
                }

                ServiceDetail other = (ServiceDetail) obj;

                // Compares the two strings by content and the timeout by value. A null service
                // type or handler on this side makes the call throw NullPointerException.
                return theServiceType.equals(other.theServiceType) && theServiceHandler.equals(other.theServiceHandler) && (theRequestTimeout == other.theRequestTimeout);
            }

            @Override
            public int hashCode() {
                final int mult = 9;

                int hash = theServiceType.hashCode();
                hash = (hash * mult) + theServiceHandler.hashCode();
                // Folds the 64-bit timeout into 32 bits by XORing its high and low halves, as
                // Long.hashCode does. For example, a type hash of 1, a handler hash of 2 and a
                // timeout of 5000 (high half zero) give (1 * 9 + 2) * 9 + 5000 = 5099.
                hash = (hash * mult) + (int) (theRequestTimeout ^ (theRequestTimeout >>> 32));
                return hash;
            }

            @Override
            public String toString() {
                // The capacity of 100 only sizes the initial buffer; longer text still fits.
                StringBuilder sb = new StringBuilder(100);
                sb.append("Service Type=").append(theServiceType).append(", Service Handler=").append(theServiceHandler).append(", Request Timeout=").append(theRequestTimeout);
                return sb.toString();
            }
        }

    }

    /**
     * Values for {@link ServiceTopicDetails} that can be modified.
     *
     */
    public static final class Builder extends TopicDetailsBuilder<ServiceTopicDetails.Builder, ServiceTopicDetails> implements ServiceTopicDetails.Builder, ServiceTopicDetails.Attributes {

        /**
         * A new builder uses this timeout, and reset() restores it.
         */
        private static final long DEFAULT_REQUEST_TIMEOUT = 5000L;

        private String theServiceType = "";
        private String theHandler = "";
        private long theRequestTimeout = DEFAULT_REQUEST_TIMEOUT;

        /**
         * Constructor.
         */
        public Builder() {
        }

        Builder(com.dortaria.diffusion.client.topics.details.TopicDetails.Attributes attributes) {
            super(attributes);

            // Casting null succeeds in Java, so a null argument reaches the check below and leaves
            // the defaults. A non-null argument of another kind throws ClassCastException here.
            ServiceTopicDetails.Attributes serviceAttributes = (ServiceTopicDetails.Attributes) attributes;

            if (attributes != null) {
                theServiceType = serviceAttributes.getServiceType();
                theHandler = serviceAttributes.getHandler();
                theRequestTimeout = serviceAttributes.getRequestTimeout();
            }
        }

        @Override
        public Builder reset() {
            super.reset();
            theServiceType = "";
            theHandler = "";
            theRequestTimeout = DEFAULT_REQUEST_TIMEOUT;
            return this;
        }

        @Override
        public String getServiceType() {
            return theServiceType;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public long getRequestTimeout() {
            return theRequestTimeout;
        }

        @Override
        public Builder serviceType(String serviceType) throws IllegalArgumentException {
            if (serviceType == null) {
                throw new IllegalArgumentException("Null serviceType");
            }

            theServiceType = serviceType;
            return this;
        }

        @Override
        public Builder handler(String handlerClass) throws IllegalArgumentException {
            if (handlerClass == null) {
                throw new IllegalArgumentException("Null handler class");
            }
            theHandler = handlerClass;
            return this;
        }

        @Override
        public Builder requestTimeout(long timeout) throws IllegalArgumentException {
            // Rejects zero and negative values, so any timeout set through this method is at least
            // 1.
            if (timeout < 1) {
                throw new IllegalArgumentException("Invalid timeout");
            }
            theRequestTimeout = timeout;
            return this;
        }

        @Override
        Builder thisBuilder() {
            return this;
        }

        @Override
        public ServiceTopicDetails build() throws IllegalStateException {
            // The builder passes itself as the attributes, which it can do because it also
            // implements ServiceTopicDetails.Attributes.
            return new ServiceTopicDetailsImpl(SCHEMA, this);
        }
    }

}
