/*
 * Slave topic details, shaped like the routing variant, with nested Attributes that hold the
 * master topic. Copying from other attributes rejects a missing master topic with
 * IllegalStateException, which passes out through the base constructor to the caller. The public
 * constructor takes the master topic as given, without a check.
 */
package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicType;

import net.jcip.annotations.Immutable;

@Immutable
public final class SlaveTopicDetailsImpl extends TopicDetailsImpl implements SlaveTopicDetails {

    public SlaveTopicDetailsImpl(final TopicDetails.Attributes attributes) throws IllegalStateException {
        super(TopicType.SLAVE, attributes);
    }

    @Override
    protected TopicDetails.Attributes newAttributes(final TopicDetails.Attributes attributes) throws IllegalStateException {
        return new Attributes(attributes);
    }

    @Immutable
    public static final class Attributes extends TopicDetailsAttributes implements SlaveTopicDetails.Attributes {

        private final String theMasterTopic;

        private Attributes(final TopicDetails.Attributes from) throws IllegalStateException {
            super(from);
            // The source must be slave attributes, or this cast throws ClassCastException.
            theMasterTopic = ((SlaveTopicDetails.Attributes) from).getMasterTopic();
            // Null is rejected only on this copying path; the public constructor accepts any
            // value.
            if (theMasterTopic == null) {
                throw new IllegalStateException("Master topic must be supplied for a Slave Topic");
            }
        }

        public Attributes(final BaseAttributes baseAttributes, String masterTopic) {
            super(baseAttributes);
            theMasterTopic = masterTopic;
        }

        @Override
        public String getMasterTopic() {
            return theMasterTopic;
        }

        @Override
        public boolean equals(final Object obj) {
            if (super.equals(obj)) {
                final Attributes other = (Attributes) obj;
                // super.equals already matched the exact class, so the cast holds. Equality then
                // also needs equal master topics.
                return theMasterTopic.equals(other.theMasterTopic);
            }
            return false;
        }

        @Override
        public int hashCode() {
            final int mult = 9;
            int hash = super.hashCode();
            // Combines the base hash with the master topic hash using multiplier 9, matching the
            // fields equals compares.
            hash = mult * hash + theMasterTopic.hashCode();
            return hash;
        }

        @Override
        protected void appendToString(final StringBuilder sb) {
            sb.append(", Master Topic=").append(theMasterTopic);
        }
    }
}
