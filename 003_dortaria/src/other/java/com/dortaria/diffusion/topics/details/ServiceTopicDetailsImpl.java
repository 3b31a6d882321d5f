/*
 * Defines immutable details for a service topic, whose schema, like a routing topic's, is one
 * shared instance with no fields. Its attributes group three service values, a type, a handler and
 * a request timeout, in a nested ServiceDetail that supplies their equality, hashing and text. The
 * Builder keeps the same three values as separate fields, implements the attributes interface and
 * passes itself to the constructor at build(). The private Attributes constructor reads the three
 * values back through that interface and packs them into a new ServiceDetail, and newBuilder
 * unpacks stored attributes into a Builder again.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.ServiceTopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

@Immutable
public final class ServiceTopicDetailsImpl extends TopicDetailsImpl implements ServiceTopicDetails {

    /**
     * Immutable fixed schema
     */
    @Immutable
    private static final class Schema extends TopicSchema implements ServiceTopicDetails.Schema {
        // Empty
    }

    /**
     * The single schema value: newSchema returns it whatever candidate it gets, and build() passes
     * it on each call.
     */
    public static final Schema SCHEMA = new Schema();

    public ServiceTopicDetailsImpl(TopicDetails.Schema theSchema, TopicDetails.Attributes attributes) {
        super(TopicType.SERVICE, theSchema, attributes);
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
    public Builder newBuilder() {
        // Only attributes are copied, since the schema holds no state.
        return new Builder(getAttributes());
    }

    /**
     * Unmodifiable view of attributes.
     */
    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements ServiceTopicDetails.Attributes {

        /**
         * Every service getter, equals, hashCode and appendToString reach through this field, so
         * it must be non-null.
         */
        private final ServiceDetail theServiceDetail ;

        private Attributes(TopicDetails.Attributes candidate) {
            super(candidate);

            ServiceTopicDetails.Attributes serviceAttributes = (ServiceTopicDetails.Attributes) candidate;

            // Repacks the three values from any ServiceTopicDetails.Attributes, including a
            // Builder, so the stored ServiceDetail is a new object rather than one shared with the
            // source.
            theServiceDetail = new ServiceDetail(serviceAttributes.getServiceType(),
                    serviceAttributes.getHandler(), serviceAttributes.getRequestTimeout());
        }

        /**
         * Create instance.
         */
        public Attributes(BaseAttributes baseAttributes, ServiceDetail serviceDetail) {
            super(baseAttributes);
            theServiceDetail = serviceDetail;
        }

        @Override
        public String getHandler() {
            // The interface's handler maps onto ServiceDetail's service handler.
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
                final Attributes other = (Attributes) obj;
                // The type, handler and timeout comparison is delegated to ServiceDetail.equals
                // once the base attributes match.
                return theServiceDetail.equals(other.theServiceDetail);
            }
            return false;
        }


        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // With base hash h and detail hash s the result is 9*h+s.
            hash = mult * hash + theServiceDetail.hashCode();
            return hash;
        }


        @Override
        protected void appendToString(StringBuilder sb) {
            // With builder defaults this appends ", Service Type=, Service Handler=, Request
            // Timeout=5000".
            sb.append(", ").append(theServiceDetail.toString());
        }

        /**
         * The class is not final, so its equals compares exact runtime classes rather than using
         * instanceof.
         */
        @Immutable
        public static class ServiceDetail {
            private final String theServiceType;
            private final String theServiceHandler;
            private final long theRequestTimeout;

            public ServiceDetail(String serviceType, String handler, long requestTimeout) {
                super();
                this.theServiceType = serviceType;
                this.theServiceHandler = handler;
                this.theRequestTimeout = requestTimeout;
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
                // Comparing getClass() rejects null and any subclass, so equality stays symmetric
                // between a ServiceDetail and a subclass instance.
                if (obj != null && getClass().equals(obj.getClass())) {
                    final ServiceDetail other = (ServiceDetail) obj;
                    return theServiceType.equals(other.theServiceType) &&
                            theServiceHandler.equals(other.theServiceHandler) &&
                            (theRequestTimeout == other.theRequestTimeout);
                }
                return false;
            }
            @Override
            public int hashCode() {
                final int mult = 9;
                int hash = theServiceType.hashCode();
                hash = mult * hash + theServiceHandler.hashCode();
                // Folds the 64-bit timeout into an int as Long.hashCode does, high 32 bits XOR low
                // 32 bits; for 5000 the high half is 0, so this term is 5000.
                hash = mult * hash + (int)(theRequestTimeout ^ (theRequestTimeout >>> 32));
                return hash;
            }

            @Override
            public String toString() {
                final StringBuilder sb = new StringBuilder();
                sb.append("Service Type=").append(theServiceType).append(", ").
                    append("Service Handler=").append(theServiceHandler).append(", ").
                    append("Request Timeout=").append(theRequestTimeout);
                return sb.toString();
            }
        }
    }

    /**
     * Builder for services
     *
     */
    public static final class Builder extends TopicDetailsBuilder
            <ServiceTopicDetails.Builder, ServiceTopicDetails.Schema, ServiceTopicDetails.Attributes, ServiceTopicDetails>
            implements ServiceTopicDetails.Builder, ServiceTopicDetails.Attributes {

        /**
         * Defaults are an empty type, an empty handler and a timeout of 5000; reset() restores all
         * three.
         */
        private String theServiceType = ""; // Non-null
        private String theHandler = ""; // Non-null
        private long theRequestTimeout = 5000L;

        public Builder() {
            // Empty
        }


        Builder(TopicDetails.Attributes attributes) {
            super(attributes);
            // The cast runs before the null test, but casting a null reference does not throw, so
            // null attributes simply keep the defaults.
            ServiceTopicDetails.Attributes serviceAttributes = (ServiceTopicDetails.Attributes) attributes;
            if (attributes != null) {
                theServiceType = serviceAttributes.getServiceType();
                theHandler = serviceAttributes.getHandler();
                theRequestTimeout = serviceAttributes.getRequestTimeout();
            }
        }


        @Override
        public Builder reset() {
            // The base reset runs first, then the three service fields return to their defaults.
            super.reset();
            theServiceType = "";
            theHandler = "";
            theRequestTimeout = 5000L;
            return this;
        }


        @Override
        Builder thisBuilder() {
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
            if(serviceType == null) {
                throw new IllegalArgumentException("Null serviceType");
            }
            theServiceType = serviceType;
            return this;
        }


        @Override
        public Builder handler(String candidate) throws IllegalArgumentException {
            if (candidate == null) {
                throw new IllegalArgumentException("Null handler class");
            }
            theHandler = candidate;
            return this;
        }


        @Override
        public Builder requestTimeout(long timeout) throws IllegalArgumentException {
            // Zero and negative values are refused, so a timeout set here is at least 1; the
            // default of 5000 also meets that.
            if (timeout < 1) {
                throw new IllegalArgumentException("Invalid timeout");
            }
            theRequestTimeout = timeout;
            return this;
        }


        @Override
        public ServiceTopicDetails build() throws IllegalStateException {
            // Uses the shared SCHEMA and passes this builder as the attributes, whose three values
            // the Attributes constructor copies into a new ServiceDetail.
            return new ServiceTopicDetailsImpl(SCHEMA, this);
        }
    }

}
