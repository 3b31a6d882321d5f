package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Each property has a short fixed key. Keys must stay distinct, otherwise the lookup map keeps
 * only the constant registered last for a shared key.
 */
public enum TopicProperty {
    @Deprecated LOCKABLE("LOC"),
    ATTACHMENT("ATO"), ATTACHMENT_CLASS("ATC"), REFERENCE("REF"), @Deprecated SUBSCRIPTION_HANDLER("SHO"),
    @Deprecated SUBSCRIPTION_HANDLER_CLASS("SHC"),
    LOAD_MESSAGE_CAPACITY("LMC"), DELTA_MESSAGE_CAPACITY("DMC"), INTROSPECTION_MASK("ISM"), @Deprecated LOCK_TIMEOUT("LTO"),
    TIDY_ON_UNSUBSCRIBE("TOU"), @Deprecated AUTO_SUBSCRIBE("ASU"), @Deprecated ALIASING("ALI"), LOAD_ENCODING("LEN"),
    DELTA_ENCODING("DEN"),
    DATA_INITIALISER("DIO"), DATA_INITIALISER_CLASS("DIC"), LOAD_HEADERS("LHD"), LOAD_ACK_REQUIRED("LAR"), DELTA_ACK_REQUIRED("DAR"), PAGED_COMPARATOR("PX_CO"), PAGED_COMPARATOR_CLASS(
            "PX_CC"), PAGED_DUPLICATES_POLICY("PX_DP"), PB_CLASS("G_PC"), PB_NAME("G_MN"), PB_UPDATE_MODE("G_UM"), PB_DELETION_VALUE("G_DV"),
    CUSTOM_HANDLER("U_HO"), CUSTOM_HANDLER_CLASS("U_HC"), RECORD_EMPTY_FIELD_VALUE("R_EFV"),
    SERVICE_TYPE("SV_TY"), SERVICE_HANDLER("SV_HO"), SERVICE_HANDLER_CLASS("SV_HC"), SERVICE_TIMEOUT("SV_TO"), SERVICE_TARGET_TOPIC("SV_TT"), SERVICE_HEADERS("SV_HD"), SLAVE_MASTER_TOPIC("SD_MT"), ROUTING_HANDLER(
            "RO_HO"), ROUTING_HANDLER_CLASS("RO_HC"), NOTIFY_METADATA_CACHING("TN_MC"), NOTIFY_ALL_TOPICS("TN_NA");

    // keys are registered both as given and in lower case
    private static final Map<String, TopicProperty> theKeyToEnum = new HashMap<String, TopicProperty>();

    static {
        // "PX_CO" also resolves from "px_co", but mixed case such as "Px_Co" does not resolve.
        for (final TopicProperty prop : TopicProperty.values()) {
            theKeyToEnum.put(prop.getKey(), prop);
            theKeyToEnum.put(prop.getKey().toLowerCase(Locale.ROOT), prop);
        }
    }

    public static TopicProperty fromKey(final String key) {
        // Returns null for an unknown key, and also for a null key.
        return theKeyToEnum.get(key);
    }

    private final String theKey;

    private TopicProperty(String key) {
        theKey = key;
    }

    public String getKey() {
        return theKey;
    }

    /**
     * Convert a list of values to the string representation required by a {@link TopicProperty} list
     *
     * @param entries the entries to serialise
     *
     * @return a list encoding
     */
    public static String toListValue(List<String> entries) {
        // A null list encodes as the empty string rather than null.
        if (entries != null) {
            return Utils.join(entries, Message.LIST_DELIMITER_STRING);
        } else {
            return "";
        }
    }

    /**
     * Convert a list of values to the string representation required by a {@link TopicProperty} list
     *
     * @param entries the entries to serialise
     *
     * @return a list encoding
     */
    public static String toListValue(String... entries) {
        if (entries != null) {
            return Utils.join(entries, Message.LIST_DELIMITER_STRING);
        } else {
            return "";
        }
    }
}
