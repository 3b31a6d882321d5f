package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicDetails;

import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * Base topic details attributes.
 *
 */
@Immutable
public abstract class TopicDetailsAttributes implements TopicDetails.Attributes {

    private final BaseAttributes theBaseAttributes;

    /**
     * Constructor.
     * <P>
     * Deep copies from other TopicDetails.Attributes object.
     * 
     * @param from The attributes to copy.
     */
    TopicDetailsAttributes(TopicDetails.Attributes from) {
        // from must be non-null. A null reference from it would make equals and hashCode throw.
        theBaseAttributes = new BaseAttributes(
                from.tidiesOnUnsubscribe(),
                from.getReference(),
                new TopicProperties.Builder(from.getProperties()).build());
    }

    /**
     * Constructor.
     * 
     * @param baseAttributes The common attributes.
     */
    protected TopicDetailsAttributes(BaseAttributes baseAttributes) {
        theBaseAttributes = baseAttributes;
    }

    @Override
    public final String getReference() {
        return theBaseAttributes.getReference();
    }

    @Override
    public final boolean tidiesOnUnsubscribe() {
        return theBaseAttributes.tidiesOnUnsubscribe();
    }

    @Override
    public final Map<String, String> getProperties() {
        // Returns a map built from the properties on each call. getTopicProperties gives the
        // TopicProperties object itself.
        return theBaseAttributes.getProperties().asImmutableStringMap();
    }

    public final TopicProperties getTopicProperties() {
        return theBaseAttributes.getProperties();
    }

    @Override
    public boolean equals(Object obj) {
        // Attributes of different topic types never compare equal, even with the same base values.
        // Subclasses rely on this check before casting obj.
        if ((obj == null) || !getClass().equals(obj.getClass())) {
            return false;
        }
        else {
            return theBaseAttributes.equals(((TopicDetailsAttributes) obj).theBaseAttributes);
        }
    }

    @Override
    public int hashCode() {
        return theBaseAttributes.hashCode();
    }

    @Override
    public final String toString() {
        // Base fields come first, then subclass fields through appendToString. toString is final
        // so this order stays fixed.
        StringBuilder sb = new StringBuilder(theBaseAttributes.toString());
        appendToString(sb);
        return sb.toString();
    }

    /**
     * Allow developer to add subclass fields.
     * 
     * @param sb the string builder for adding data from fields in subclasses of TopicDetailsAttributes.
     */
    protected void appendToString(StringBuilder sb) {
        // Subclass can override this but it is not required
    }

    @Immutable
    public static class BaseAttributes {

        private final boolean thisTidiesOnUnsubscribe;
        private final String theReference;
        private final TopicProperties theProperties;

        /**
         * Constructor.
         * 
         * @param tidiesOnUnsubscribe if the topic should be tidied on unsubscribe
         * @param reference the reference to identify the object that created the topic
         * @param properties the properties to set on the topic at creation.
         */
        public BaseAttributes(boolean tidiesOnUnsubscribe, String reference, TopicProperties properties) {
            thisTidiesOnUnsubscribe = tidiesOnUnsubscribe;
            theReference = reference;
            theProperties = properties;
        }

        /**
         * Default values.
         */
        public BaseAttributes() {
            // Defaults: not tidied on unsubscribe, an empty reference, and no properties.
            this(false, "", TopicProperties.NONE);
        }

        /**
         * See {@link TopicDetails.Attributes#tidiesOnUnsubscribe()}.
         * 
         * @return if the topic should be removed on an unsubscription event.
         */
        public boolean tidiesOnUnsubscribe() {
            return thisTidiesOnUnsubscribe;
        }

        public String getReference() {
            return theReference;
        }

        public TopicProperties getProperties() {
            return theProperties;
        }

        @Override
        public boolean equals(Object obj) {
            if ((obj == null) || !getClass().equals(obj.getClass())) {
                return false;
            }
            BaseAttributes other = (BaseAttributes) obj;
            // reference and properties must be non-null, because their methods are called here and
            // in hashCode.
            return thisTidiesOnUnsubscribe == other.thisTidiesOnUnsubscribe && theReference.equals(other.theReference) && theProperties.equals(other.theProperties);
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // With tidiesOnUnsubscribe true, result becomes 31 * 1 + 1 = 32. Each later field
            // multiplies the result so far by 31 before adding its own hash.
            result = (prime * result) + (thisTidiesOnUnsubscribe ? 1 : 0);
            result = (prime * result) + theReference.hashCode();
            result = (prime * result) + theProperties.hashCode();
            return result;
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(100);
            sb.append("TidyOnUnsubscribe=").append(thisTidiesOnUnsubscribe).append(", Reference=").append(theReference).append(", Properties=[").append(theProperties).append(']');
            return sb.toString();
        }
    }
}
