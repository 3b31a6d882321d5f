package com.dortaria.diffusion.api.topic;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * The keys of the Topic properties map.
 * Each property has a unique short string key.
 */
public enum TopicProperty {

    /**
     * A boolean flag defining if the Topic can be locked.
     */
    LOCKABLE("LOC"),

    /**
     * An attachment object.
     * @see Topic#attachment()
     */
    ATTACHMENT("ATO"),

    /**
     * The named Class for the attachment.
     * @see #ATTACHMENT
     */
    ATTACHMENT_CLASS("ATC"),

    /**
     * The reference set to allow the topic to be identified.
     * @see Topic#getReference()
     */
    REFERENCE("REF"),

    /**
     * An object that implements the {@link TopicSubscriptionHandler}.
     */
    SUBSCRIPTION_HANDLER("SHO"),

    /**
     * The named Class to be used for the subscription handler.
     */
    SUBSCRIPTION_HANDLER_CLASS("SHC"),

    /**
     * Key for a fetch handler object; see the deprecated Topic#getFetchHandler().
     */
    FETCH_HANDLER("FHO"),

    /**
     * Key for the class name of the fetch handler.
     */
    FETCH_HANDLER_CLASS("FHC"),

    /**
     * The load message queue capacity for subscribers on the Topic.
     */
    LOAD_MESSAGE_CAPACITY("LMC"),

    /**
     * The delta message queue capacity for subscribers on the Topic.
     */
    DELTA_MESSAGE_CAPACITY("DMC"),

    /**
     * The introspection mask.
     */
    INTROSPECTION_MASK("ISM"),

    /**
     * The lock timeout for the Topic.
     */
    LOCK_TIMEOUT("LTO"),

    /**
     * Whether the Topic is removed when the last subscriber leaves it.
     * @see Topic#setTidyOnUnsubscribe(boolean)
     */
    TIDY_ON_UNSUBSCRIBE("TOU"),

    /**
     * Auto subscribe flag.
     */
    AUTO_SUBSCRIBE("ASU"),

    /**
     * Topic aliasing.
     */
    ALIASING("ALI"),

    /**
     * The encoding of Topic load data.
     */
    LOAD_ENCODING("LEN"),

    /**
     * The encoding of Topic delta data.
     */
    DELTA_ENCODING("DEN"),

    /**
     * The size of each load content fragment.
     */
    LOAD_FRAGMENT_SIZE("LFS"),

    /**
     * The size of each delta content fragment.
     */
    DELTA_FRAGMENT_SIZE("DFS"),

    /**
     * The lifecycle of load fragments.
     */
    LOAD_FRAGMENT_LIFECYCLE("LFL"),

    /**
     * The lifecycle of delta fragments.
     */
    DELTA_FRAGMENT_LIFECYCLE("DFL"),

    /**
     * The optional data initialising object.
     */
    DATA_INITIALISER("DIO"),

    /**
     * The class of the data initialiser.
     */
    DATA_INITIALISER_CLASS("DIC"),

    /**
     * Headers to apply to load messages.
     */
    LOAD_HEADERS("LHD"),

    /**
     * If true create a topic that will request acknowledgement for each load message.
     */
    LOAD_ACK_REQUIRED("LAR"),

    /**
     * If true create a topic that will request acknowledgement for each delta message.
     */
    DELTA_ACK_REQUIRED("DAR"),

    /**
     * A comparator for a paged topic.
     * @see PagedTopicData
     */
    PAGED_COMPARATOR("PX_CO"),

    /**
     * The class of comparator to use on paged topic.
     * @see #PAGED_COMPARATOR
     */
    PAGED_COMPARATOR_CLASS("PX_CC"),

    /**
     * The duplicates policy of a paged topic.
     */
    PAGED_DUPLICATES_POLICY("PX_DP"),

    /**
     * A message binder class.
     */
    PB_CLASS("G_PC"),

    /**
     * A message binder name.
     */
    PB_NAME("G_MN"),

    /**
     * The update mode.
     */
    PB_UPDATE_MODE("G_UM"),

    /**
     * The deletion value.
     */
    PB_DELETION_VALUE("G_DV"),

    /**
     * The custom handler for the Topic.
     */
    CUSTOM_HANDLER("U_HO"),

    /**
     * The class of the {@link #CUSTOM_HANDLER}.
     */
    CUSTOM_HANDLER_CLASS("U_HC"),

    /**
     * The value to use for an empty record field.
     */
    RECORD_EMPTY_FIELD_VALUE("R_EFV"),

    /**
     * The type of service that a service topic provides.
     */
    SERVICE_TYPE("SV_TY"),

    /**
     * The service handler.
     * @see #SERVICE_HANDLER_CLASS
     */
    SERVICE_HANDLER("SV_HO"),

    /**
     * The class of the service handler.
     * @see #SERVICE_HANDLER
     */
    SERVICE_HANDLER_CLASS("SV_HC"),

    /**
     * The service timeout.
     */
    SERVICE_TIMEOUT("SV_TO"),

    /**
     * The name of a topic to which service requests should be sent.
     */
    SERVICE_TARGET_TOPIC("SV_TT"),

    /**
     * Service message headers.
     */
    SERVICE_HEADERS("SV_HD"),

    /**
     * The master topic name of a slave topic.
     */
    SLAVE_MASTER_TOPIC("SD_MT"),

    /**
     * The routing handler.
     */
    ROUTING_HANDLER("RO_HO"),

    /**
     * The class of the {@link #ROUTING_HANDLER}.
     */
    ROUTING_HANDLER_CLASS("RO_HC"),

    /**
     * The topic notification metadata caching mode.
     */
    NOTIFY_METADATA_CACHING("TN_MC"),

    /**
     * Whether to send topic notifications for all topics.
     */
    NOTIFY_ALL_TOPICS("TN_NA");

    // Lookup by key, in both its given and lower case forms
    private final static Map<String, TopicProperty> theKeyToEnum = new HashMap<String, TopicProperty>();
    static {
        // Filled in a static block because enum constants are built before other static fields. A
        // constructor could not yet use this map. Every key must stay unique even after
        // lowercasing, or a later constant overwrites an earlier one.
        for (TopicProperty property: TopicProperty.values()) {
            theKeyToEnum.put(property.getKey(), property);
            theKeyToEnum.put(property.getKey().toLowerCase(Locale.ROOT), property);
        }
    }

    /**
     * Matches the exact key or its all-lower-case form: "LOC" and "loc" work, "Loc" does not.
     * Unknown or null keys give null, not an exception.
     */
    public static TopicProperty fromKey(String key) {
        return theKeyToEnum.get(key);
    }

    private final String theKey;

    /**
     * The key must be distinct from every other constant's key, since fromKey maps keys back to
     * constants.
     */
    private TopicProperty(String key) {
        theKey = key;
    }

    public String getKey() {
        return theKey;
    }
}
