package com.dortaria.diffusion.client.topics.details;

/**
 * TopicDetails for Protocol Buffer topics
 * <P>
 * Instances of this class are immutable and threadsafe
 */
@Deprecated
public interface ProtocolBufferTopicDetails extends TopicDetails {

    /**
     * Builder to create ProtocolBufferTopicDetails
     */
    public interface Builder extends TopicDetails.Builder<Builder, ProtocolBufferTopicDetails> {

        /**
         * Set the details of the message
         *
         * @param protoClass The fully qualified name of the Protocol Buffer classname to use
         * @param messageName The name of the message descriptor within the file to be used
         * @return This TopicDetails builder
         */
        Builder messageDetails(String protoClass, String messageName) throws IllegalArgumentException;

        /**
         * Set the modification strategy of the published messages. Defaults to FULL.
         *
         * @param updateMode FULL or PARTIAL update mode
         * @return This TopicDetails builder
         */
        Builder updateMode(Attributes.UpdateMode updateMode);

        /**
         * Set the topic value that has been marked for deletion. When this value is published the entire message is
         * deleted and no partial updates take place. The value set for this field is specific to the marking strategy
         * employed. Defaults to {@value Attributes#DEFAULT_DELETION_VALUE}.
         *
         * @param deletionValue
         *            The Base64-encoded deletion value
         * @return This topic specification.
         */
        public Builder deletionValue(String deletionValue) throws IllegalArgumentException;
    }

    /**
     * The schema for ProtocolBufferTopicDetails
     */
    public interface Schema extends TopicDetails.Schema {
        /**
         * @return Fully qualified Protocol Buffer classname
         */
        String getProtoClass();

        /**
         * @return The message name within the protocol buffer file.
         */
        String getMessageName();
    }

    /**
     * The attributes of ProtocolBufferTopicDetails
     */
    public interface Attributes extends TopicDetails.Attributes {

        /**
         * The default deletion value which indicates that a message should be deleted.
         */
        public static final String DEFAULT_DELETION_VALUE = "<DEL>";

        /**
         * Specifies how the contents of messages published to this topic are interpreted.
         */
        public enum UpdateMode {

            /**
             * Each message published to a partial mode topic is interpreted as a partial update to the topics message.
             * <p>
             * Only those values present within an updating message will be replaced and no other will be modified.
             * <p>
             * When subscribing to a partial mode topic, only the current leaf values are given immediately. Any
             * subsequent updates are delta values unless a full value update occurs which is treated as a <em>new
             * topic</em> scenario (see {@link com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.UpdateOptions
             * UpdateOptions})
             */
            PARTIAL,

            /**
             * Each message published to a full mode topic is interpreted as an entire replacement of the previous
             * topic's message.
             * <p>
             * Any previous message values that were not present in the newly published message will be lost.
             * <p>
             * When subscribing to a full mode topic, only the full value is given immediately. Any subsequent updates
             * are delta values unless a full value update occurs which is treated as a <em>new topic</em> scenario (see
             * {@link com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl.UpdateOptions UpdateOptions})
             */
            FULL,

        }

        /**
         * Get the update mode for this topic.
         *
         * @return The update mode for an existing topic.
         */
        UpdateMode getUpdateMode();

        /**
         * @return The topic value that has been marked for deletion.
         */
        String getDeletionValue();
    }

    /**
     * @return <code>Builder</code> to create copies of this <code>ProtocolBufferTopicDetails</code>
     */
    ProtocolBufferTopicDetails.Builder newBuilder();
}
