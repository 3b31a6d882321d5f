package com.dortaria.diffusion.api.topic;

import com.dortaria.diffusion.api.Utils;
import com.dortaria.diffusion.api.message.Message;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public enum TopicProperty
{
    LOCKABLE("LOC"),
    ATTACHMENT("ATO"),
    ATTACHMENT_CLASS("ATC"),
    REFERENCE("REF"),
    SUBSCRIPTION_HANDLER("SHO"),
    SUBSCRIPTION_HANDLER_CLASS("SHC"),
    FETCH_HANDLER("FHO"),
    FETCH_HANDLER_CLASS("FHC"),
    LOAD_MESSAGE_CAPACITY("LMC"),
    DELTA_MESSAGE_CAPACITY("DMC"),
    INTROSPECTION_MASK("ISM"),
    LOCK_TIMEOUT("LTO"),
    TIDY_ON_UNSUBSCRIBE("TOU"),
    DOMAIN_TOPIC_NAME("DTN"),
    ALIASING("ALI"),
    LOAD_ENCODING("LEN"),
    DELTA_ENCODING("DEN"),
    LOAD_FRAGMENT_SIZE("LFS"),
    DELTA_FRAGMENT_SIZE("DFS"),
    LOAD_FRAGMENT_LIFECYCLE("LFL"),
    DELTA_FRAGMENT_LIFECYCLE("DFL"),
    DATA_INITIALISER("DIO"),
    DATA_INITIALISER_CLASS("DIC"),
    LOAD_HEADERS("LHD"),
    LOAD_ACK_REQUIRED("LAR"),
    DELTA_ACK_REQUIRED("DAR"),
    PAGED_COMPARATOR("PX_CO"),
    PAGED_COMPARATOR_CLASS("PX_CC"),
    PAGED_DUPLICATES_POLICY("PX_DP"),
    PB_CLASS("G_PC"),
    PB_NAME("G_MN"),
    PB_UPDATE_MODE("G_UM"),
    PB_DELETION_VALUE("G_DV"),
    CUSTOM_HANDLER("U_HO"),
    CUSTOM_HANDLER_CLASS("U_HC"),
    RECORD_EMPTY_FIELD_VALUE("R_EFV"),
    SERVICE_TYPE("SV_TY"),
    SERVICE_HANDLER("SV_HO"),
    SERVICE_HANDLER_CLASS("SV_HC"),
    SERVICE_TIMEOUT("SV_TO"),
    SERVICE_TARGET_TOPIC("SV_TT"),
    SERVICE_HEADERS("SV_HD"),
    SLAVE_MASTER_TOPIC("SD_MT"),
    ROUTING_HANDLER("RO_HO"),
    ROUTING_HANDLER_CLASS("RO_HC"),
    NOTIFY_METADATA_CACHING("TN_MC"),
    NOTIFY_ALL_TOPICS("TN_NA");

    private final String theKey;
    private static final Map<String, TopicProperty> theKeyToEnum;

    static
    {
        // This runs after every constant has been constructed, so values() already holds all of
        // them.
        theKeyToEnum = new HashMap<String, TopicProperty>();
        for (final TopicProperty property : values())
        {
            theKeyToEnum.put(property.getKey(), property);
            // Registering the lower-case form as well lets fromKey accept "PX_CO" or "px_co" for
            // PAGED_COMPARATOR, but a mixed-case key such as "Px_Co" finds nothing. Keys must stay
            // distinct ignoring case, or a later put silently replaces an earlier constant.
            theKeyToEnum.put(property.getKey().toLowerCase(Locale.ROOT), property);
        }
    }

    /**
     * Returns null for an unknown key, a mixed-case key or a null key, since a HashMap accepts a
     * null lookup.
     */
    public static TopicProperty fromKey(final String key)
    {
        return theKeyToEnum.get(key);
    }

    TopicProperty(final String key)
    {
        theKey = key;
    }

    public String getKey()
    {
        return theKey;
    }

    /**
     * Return a {@link java.lang.String} containing values from a {@link java.util.List} of {@link
     * java.lang.String}s expressed in the format required for a Topic Property of type List. The
     * elements are joined with {@link Message#LIST_DELIMITER_STRING}. No checks are made that the
     * entries are valid for the type of Topic Property or that the resulting value will be valid
     * for the List.
     *
     * @param entries or null
     * @return the List String, or an empty String if entries is null
     * @see #toListValue(String...)
     */
    public static String toListValue(final List<String> entries)
    {
        String listValue = "";
        if (entries != null)
        {
            listValue = Utils.join(entries, Message.LIST_DELIMITER_STRING);
        }
        return listValue;
    }

    /**
     * Return a String containing values from an array of Strings expressed
     * in the format required for a Topic Property of type List. The elements are joined with
     * {@link Message#LIST_DELIMITER_STRING}. No checks are made that the entries are valid for
     * the type of Topic Property or that the resulting value will be valid for the List.
     *
     * @param entries or null
     * @return the List String, or an empty String if entries is null
     * @see #toListValue(List)
     */
    public static String toListValue(final String... entries)
    {
        // Only an explicit null array gets the empty result. A call with no arguments passes an
        // empty array on to join.
        String listValue = "";
        if (entries != null)
        {
            listValue = Utils.join(entries, Message.LIST_DELIMITER_STRING);
        }
        return listValue;
    }
}
