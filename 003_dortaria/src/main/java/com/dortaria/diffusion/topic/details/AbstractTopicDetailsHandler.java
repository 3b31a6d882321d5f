/*
 * Converts between topic details and topic state in both directions. newTopicData asks a subclass
 * for a fresh TopicData and then applies the optional string properties from the details'
 * attributes, parsing each one and rejecting bad values with TopicAddException. newTopicDetails
 * goes the other way: it reads a live TopicImpl and, at the FULL level, writes into
 * TopicProperties only the settings that differ from their unset state. Subclasses supply the
 * type-specific pieces through createTopicData, createSchema, createAttributes and createDetails,
 * and the container is used to instantiate user classes by name.
 */
package com.dortaria.diffusion.topic.details;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.data.PublishingTopicData;
import com.dortaria.diffusion.api.data.TopicData;
import com.dortaria.diffusion.api.data.TopicDataInitialiser;
import com.dortaria.diffusion.api.internal.topic.TopicImpl;
import com.dortaria.diffusion.api.message.Encoding;
import com.dortaria.diffusion.api.message.FragmentedMessageLifecycle;
import com.dortaria.diffusion.api.message.Message;
import com.dortaria.diffusion.api.topic.TopicFetchHandler;
import com.dortaria.diffusion.api.topic.TopicSubscriptionHandler;
import com.dortaria.diffusion.client.features.control.topics.TopicAddFailReason;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.container.ApplicationContainer;
import com.dortaria.diffusion.container.InstantiateInstanceException;
import com.dortaria.diffusion.topics.details.TopicDetailsAttributes;
import com.dortaria.diffusion.topics.details.TopicProperties;

import java.util.Map;

/**
 * Base TopicDetailsHandler implementation.
 *
 * @param <T> the details type
 */
abstract class AbstractTopicDetailsHandler<T extends TopicDetails> implements TopicDetailsHandler {
    /**
     * Used only by loadUserHandler to create user classes from names found in topic properties.
     */
    private final ApplicationContainer applicationContainer;

    AbstractTopicDetailsHandler(ApplicationContainer applicationContainer) {
        this.applicationContainer = applicationContainer;
    }

    /**
     * Final so every subclass gets the same property handling; a null from createTopicData is
     * returned as it is, without applying any properties.
     */
    @Override
    public final TopicData newTopicData(TopicDetails details) throws TopicAddException {
        TopicData data = createTopicData(details);
        if (data != null) {
            setCommonAttributes(data, details);
        }
        return data;
    }

    /**
     * Each property is optional and is looked up by its key's string form; an absent key leaves
     * that setting on the data untouched. Parse errors map to INVALID_DETAILS, and APIException
     * from the publishing setters maps to UNEXPECTED_ERROR. Settings are applied in order, so an
     * exception midway leaves the earlier ones already set on data, and newTopicData then
     * propagates the exception without returning the object.
     */
    private void setCommonAttributes(TopicData data, TopicDetails details) throws TopicAddException {
        Map<String, String> properties = details.getAttributes().getProperties();

        String loadEncodingValue = properties.get(TopicProperties.Key.LOAD_ENCODING.toString());
        if (loadEncodingValue != null) {
            byte loadEncodingByte;
            try {
                // Byte.parseByte accepts only -128 to 127, so "200" and "abc" both end in
                // TopicAddException; a parsed value that Encoding.parse maps to null is rejected
                // the same way.
                loadEncodingByte = Byte.parseByte(loadEncodingValue);
            } catch (NumberFormatException ex) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid load encoding value " + loadEncodingValue);
            }
            Encoding loadEncoding = Encoding.parse(loadEncodingByte);
            if (loadEncoding == null) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid load encoding value " + loadEncodingValue);
            }

            data.setLoadEncoding(loadEncoding);
        }

        String deltaEncodingValue = properties.get(TopicProperties.Key.DELTA_ENCODING.toString());
        if (deltaEncodingValue != null) {
            byte deltaEncodingByte;
            try {
                deltaEncodingByte = Byte.parseByte(deltaEncodingValue);
            } catch (NumberFormatException ex) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid delta encoding value " + deltaEncodingValue, ex);
            }
            Encoding deltaEncoding = Encoding.parse(deltaEncodingByte);
            if (deltaEncoding == null) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid delta encoding value " + deltaEncodingValue);
            }

            data.setDeltaEncoding(deltaEncoding);
        }

        // Integer.parseInt accepts any int, including negatives such as "-1", and the value goes
        // straight to the setter with no range check in this method.
        String loadFragmentSizeValue = properties.get(TopicProperties.Key.LOAD_FRAGMENT_SIZE.toString());
        if (loadFragmentSizeValue != null) {
            try {
                data.setLoadFragmentSize(Integer.parseInt(loadFragmentSizeValue));
            } catch (NumberFormatException ex) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid load fragment size value " + loadFragmentSizeValue, ex);
            }
        }

        String deltaFragmentSizeValue = properties.get(TopicProperties.Key.DELTA_FRAGMENT_SIZE.toString());
        if (deltaFragmentSizeValue != null) {
            try {
                data.setDeltaFragmentSize(Integer.parseInt(deltaFragmentSizeValue));
            } catch (NumberFormatException ex) {
                throw new TopicAddException(TopicAddFailReason.INVALID_DETAILS,
                    "Invalid delta fragment size value " + deltaFragmentSizeValue, ex);
            }
        }

        // Unlike the numeric properties, lifecycle values go through
        // FragmentedMessageLifecycle.parse with no wrapping into TopicAddException in this method.
        String loadFragmentLifecyleValue = properties.get(TopicProperties.Key.LOAD_FRAGMENT_LIFECYCLE.toString());
        if (loadFragmentLifecyleValue != null) {
            data.setLoadFragmentedMessageLifecycle(FragmentedMessageLifecycle.parse(loadFragmentLifecyleValue));
        }

        String deltaFragmentLifecyleValue = properties.get(TopicProperties.Key.DELTA_FRAGMENT_LIFECYCLE.toString());
        if (deltaFragmentLifecyleValue != null) {
            data.setDeltaFragmentedMessageLifecycle(FragmentedMessageLifecycle.parse(deltaFragmentLifecyleValue));
        }

        // Headers, acknowledgement flags and the initialiser exist only on publishing data, so
        // they are read only when isPublishing() is true, and the cast to PublishingTopicData
        // relies on that flag; for other data these keys are ignored.
        if (data.isPublishing()) {
            PublishingTopicData pubData = (PublishingTopicData)data;

            String loadHeadersValue = properties.get(TopicProperties.Key.LOAD_HEADERS.toString());
            if (loadHeadersValue != null) {
                try {
                    // String.split treats Message.LIST_DELIMITER_STRING as a regular expression.
                    pubData.setLoadHeaders(loadHeadersValue.split(Message.LIST_DELIMITER_STRING));
                } catch (APIException ex) {
                    throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
                        "Unable to set load headers " + loadHeadersValue, ex);
                }
            }

            String loadAckRequiredValue = properties.get(TopicProperties.Key.LOAD_ACK_REQUIRED.toString());
            if (loadAckRequiredValue != null) {
                try {
                    // Boolean.parseBoolean never fails: "true" in any letter case gives true, and
                    // anything else, such as "yes", gives false.
                    pubData.setLoadAckRequired(Boolean.parseBoolean(loadAckRequiredValue));
                } catch (APIException ex) {
                    throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
                        "Unable to set load ack required " + loadAckRequiredValue, ex);
                }
            }

            String deltaAckRequiredValue = properties.get(TopicProperties.Key.DELTA_ACK_REQUIRED.toString());
            if (deltaAckRequiredValue != null) {
                try {
                    pubData.setDeltaAckRequired(Boolean.parseBoolean(deltaAckRequiredValue));
                } catch (APIException ex) {
                    throw new TopicAddException(TopicAddFailReason.UNEXPECTED_ERROR,
                        "Unable to set delta ack required " + deltaAckRequiredValue, ex);
                }
            }

            String initialiserValue = properties.get(TopicProperties.Key.DATA_INITIALISER_CLASS.toString());
            if (initialiserValue != null) {
                // If the container cannot instantiate the class, loadUserHandler turns the failure
                // into USER_CODE_ERROR.
                pubData.setInitialiser(loadUserHandler(TopicDataInitialiser.class, initialiserValue));
            }
        }
    }

    /**
     * @param details for the TopicData
     * @return TopicData
     */
    abstract TopicData createTopicData(TopicDetails details) throws TopicAddException;

    /**
     * The level decides how much is built: BASIC gives neither schema nor attributes, FULL gives
     * both, and any other level gives a schema only. createDetails receives null for whatever was
     * skipped.
     */
    @Override
    public final T newTopicDetails(TopicImpl topic, TopicDetails.Level level) {
        TopicDetails.Schema schema = null;
        if (level != TopicDetails.Level.BASIC) {
            schema = createSchema(topic);
        }

        TopicDetails.Attributes attributes = null;
        if (level == TopicDetails.Level.FULL) {
            String reference = topic.getReference();
            // A topic with no reference is reported with an empty string, so the base attributes
            // never carry a null reference.
            if (reference == null) {
                reference = "";
            }
            TopicDetailsAttributes.BaseAttributes baseAttributes = new TopicDetailsAttributes.BaseAttributes(topic.isAutoSubscribing(),
                topic.tidyOnUnsubscribe(),
                reference,
                buildTopicProperties(topic));
            // Subclasses add their type-specific attributes around these shared base attributes.
            attributes = createAttributes(topic, baseAttributes);
        }

        return createDetails(schema, attributes);
    }

    /**
     * @param topic for the Schema
     * @return Schema
     */
    abstract TopicDetails.Schema createSchema(TopicImpl topic);

    /**
     * @param topic for the Attributes
     * @param baseAttributes for the Attributes
     * @return Attributes
     */
    abstract TopicDetails.Attributes createAttributes(TopicImpl topic, TopicDetailsAttributes.BaseAttributes baseAttributes);

    /**
     * @param schema for the Details
     * @param attributes for the Details
     * @return Details
     */
    abstract T createDetails(TopicDetails.Schema schema, TopicDetails.Attributes attributes);

    /**
     * Records only settings that differ from their unset or default state, so a topic with nothing
     * configured yields no properties. Handlers and the initialiser are stored by class name, the
     * same form in which setCommonAttributes reads the initialiser back.
     */
    private TopicProperties buildTopicProperties(TopicImpl topic) {
        TopicProperties.Builder builder = new TopicProperties.Builder();

        TopicType topicType = topic.getTopicType();

        if (topic.hasTopicAliasing()) {
            builder.setProperty(TopicProperties.Key.ALIASING, Boolean.toString(topic.isTopicAliasing()));
        }

        Object attachment = topic.attachment();
        if (attachment != null) {
            builder.setProperty(TopicProperties.Key.ATTACHMENT_CLASS, attachment.getClass().getName());
        }

        if (topic.hasDefaultDeltaMessageCapacity()) {
            builder.setProperty(TopicProperties.Key.DELTA_MESSAGE_CAPACITY, Integer.toString(topic.getDefaultDeltaMessageCapacity()));
        }

        TopicFetchHandler fetchHandler = topic.getFetchHandler();
        if (fetchHandler != null) {
            builder.setProperty(TopicProperties.Key.FETCH_HANDLER_CLASS, fetchHandler.getClass().getName());
        }

        if (topic.hasDefaultLoadMessageCapacity()) {
            builder.setProperty(TopicProperties.Key.LOAD_MESSAGE_CAPACITY, Integer.toString(topic.getDefaultLoadMessageCapacity()));
        }

        // The lockable flag is written only for stateless topics that are not lockable, and only
        // as "false"; lockable topics of any type record nothing.
        if (topicType == TopicType.STATELESS &&
            !topic.isLockable()) {
            builder.setProperty(TopicProperties.Key.LOCKABLE, "false");
        }

        long lockTimeout = topic.getLockTimeout();
        // Only a lock timeout other than 5000 is written; for example, 2000 is stored as "2000",
        // while 5000 is left out.
        if (lockTimeout != 5000L) {
            builder.setProperty(TopicProperties.Key.LOCK_TIMEOUT, Long.toString(lockTimeout));
        }

        // Routing topics never record a subscription handler class, even if one is present.
        if (topicType != TopicType.ROUTING) {
            TopicSubscriptionHandler subscriptionHandler = topic.getSubscriptionHandler();
            if (subscriptionHandler != null) {
                builder.setProperty(TopicProperties.Key.SUBSCRIPTION_HANDLER_CLASS, subscriptionHandler.getClass().getName());
            }
        }

        if (topic.hasData()) {
            TopicData data = topic.getData();

            Encoding loadEncoding = data.getLoadEncoding();
            // Encodings are written as the decimal form of their byte value, which
            // setCommonAttributes parses back with Byte.parseByte; NONE and null are both left
            // out.
            if (loadEncoding != null && loadEncoding != Encoding.NONE) {
                builder.setProperty(TopicProperties.Key.LOAD_ENCODING, Byte.toString(loadEncoding.byteValue()));
            }

            Encoding deltaEncoding = data.getDeltaEncoding();
            if (deltaEncoding != null && deltaEncoding != Encoding.NONE) {
                builder.setProperty(TopicProperties.Key.DELTA_ENCODING, Byte.toString(deltaEncoding.byteValue()));
            }

            int loadFragmentSize = data.getLoadFragmentSize();
            // A fragment size of -1 counts as unset and is left out; any other value, including 0,
            // is written.
            if (loadFragmentSize != -1) {
                builder.setProperty(TopicProperties.Key.LOAD_FRAGMENT_SIZE, Integer.toString(loadFragmentSize));
            }

            int deltaFragmentSize = data.getDeltaFragmentSize();
            if (deltaFragmentSize != -1) {
                builder.setProperty(TopicProperties.Key.DELTA_FRAGMENT_SIZE, Integer.toString(deltaFragmentSize));
            }

            FragmentedMessageLifecycle loadFragmentLifecycle = data.getLoadFragmentedMessageLifecycle();
            if (loadFragmentLifecycle != null) {
                builder.setProperty(TopicProperties.Key.LOAD_FRAGMENT_LIFECYCLE, loadFragmentLifecycle.toString());
            }

            FragmentedMessageLifecycle deltaFragmentLifecycle = data.getDeltaFragmentedMessageLifecycle();
            if (deltaFragmentLifecycle != null) {
                builder.setProperty(TopicProperties.Key.DELTA_FRAGMENT_LIFECYCLE, deltaFragmentLifecycle.toString());
            }

            // Publishing-only settings are read only when the topic reports publishing data,
            // mirroring the isPublishing() check used when properties are applied.
            if (topic.hasPublishingData()) {
                PublishingTopicData pubData = topic.getPublishingData();

                String[] loadHeaders = pubData.getLoadHeaders();
                if (loadHeaders != null) {
                    builder.setProperty(TopicProperties.Key.LOAD_HEADERS, Utils.join(loadHeaders, "&"));
                }

                // Acknowledgement flags are written only when true, so a false flag leaves its key
                // absent.
                if (pubData.isLoadAckRequired()) {
                    builder.setProperty(TopicProperties.Key.LOAD_ACK_REQUIRED, "true");
                }

                if (pubData.isDeltaAckRequired()) {
                    builder.setProperty(TopicProperties.Key.DELTA_ACK_REQUIRED, "true");
                }

                TopicDataInitialiser initialiser = pubData.getInitialiser();
                if (initialiser != null) {
                    builder.setProperty(TopicProperties.Key.DATA_INITIALISER_CLASS, initialiser.getClass().getName());
                }
            }
        }

        return builder.build();
    }

    /**
     * Package-private and final, so subclasses can load their own handler types through the same
     * container and the same error mapping.
     */
    final <C> C loadUserHandler(Class<C> type, String className) throws TopicAddException {
        try {
            return applicationContainer.instantiate(type, className);
        } catch (InstantiateInstanceException ex) {
            throw new TopicAddException(TopicAddFailReason.USER_CODE_ERROR,
                "Error instantiating User Handler Class " + className, ex);
        }
    }

}
