/*
 * Routing topic details. The base constructor calls newAttributes, which copies the given
 * attributes into the nested Attributes and adds the handler name read from the source. Equality,
 * hashing and text extend the common attribute versions with the handler.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

@Immutable
public final class RoutingTopicDetailsImpl extends TopicDetailsImpl implements RoutingTopicDetails {

    public RoutingTopicDetailsImpl(final TopicDetails.Attributes attributes) {
        super(TopicType.ROUTING, attributes);
    }

    @Override
    protected TopicDetails.Attributes newAttributes(final TopicDetails.Attributes attributes) throws IllegalStateException {
        return new Attributes(attributes);
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements RoutingTopicDetails.Attributes {

        private final String theHandler;

        private Attributes(final TopicDetails.Attributes from) {
            super(from);
            // The source must itself be routing attributes, or this cast throws
            // ClassCastException.
            theHandler = ((RoutingTopicDetails.Attributes) from).getHandler();
        }

        public Attributes(final BaseAttributes baseAttributes, String handler) {
            super(baseAttributes);
            theHandler = handler;
        }

        @Override
        public String getHandler() {
            return theHandler;
        }

        @Override
        public boolean equals(final Object obj) {
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                // super.equals has already matched the exact class, so the cast holds. A null
                // handler would throw here.
                return theHandler.equals(other.theHandler);
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // Folds the handler into the base hash with multiplier 9, over the same fields that
            // equals compares.
            hash = mult * hash + theHandler.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(final StringBuilder sb) {
            sb.append(", Handler=").append(theHandler);
        }
    }
}
