package com.dortaria.diffusion.api.client.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.HashMap;
import java.util.Map;

/**
 * This represents and controls a subscription to notifications.
 */
public interface TopicNotifyTopicHandler {

    /**
     * The level of detail to provide when notifying.
     */
    public static enum NotificationLevel {
        /** Minimum information. */
        MINIMUM("0", false, false),
        /** Details about properties. */
        PROPERTIES("1", true, false),
        /** Details about metadata. */
        METADATA("2", false, true),
        /** Full details about everything (properties and metadata). */
        FULL("3", true, true),
        /** No details at all. */
        NONE("4", false, false);

        /**
         * Codes must stay unique. A duplicate would overwrite the earlier entry in the lookup map,
         * and fromCode would return only the later constant.
         */
        private final String theCode;

        private final boolean thisHasProperties;

        private final boolean thisHasMetadata;

        private static final Map<String, NotificationLevel> theCodeToEnum;

        static {
            // The map is filled in a static block because an enum constructor may not touch the
            // enum's static fields. By the time this block runs, values() holds every constant.
            theCodeToEnum = new HashMap<String, NotificationLevel>();
            for (NotificationLevel level : NotificationLevel.values()) {
                theCodeToEnum.put(level.getCode(), level);
            }
        }

        /**
         * Returns the NotificationLevel for the specified code or <code>null</code> if the code is unrecognised.
         * 
         * @param aCode
         * @return NotificationLevel
         */
        public static NotificationLevel fromCode(String aCode) {
            // Lookup is exact and case-sensitive. An unknown or null code gives null, never an
            // exception.
            return theCodeToEnum.get(aCode);
        }

        /**
         * MINIMUM and NONE carry the same flags, so only the code tells them apart. FULL is the
         * only level with both flags set.
         */
        private NotificationLevel(String aCode, boolean aHasProperties, boolean aHasMetadata) {
            theCode = aCode;
            thisHasProperties = aHasProperties;
            thisHasMetadata = aHasMetadata;
        }

        /**
         * Get the code associated with this NotificationLevel.
         * 
         * @return String code.
         */
        public String getCode() {
            return theCode;
        }

        /**
         * True if details of properties will be provided at this level of notification.
         * 
         * @return boolean true if there will be properties details
         */
        public boolean hasProperties() {
            return thisHasProperties;
        }

        /**
         * True if details of metadata will be provided at this level of notification.
         * 
         * @return boolean true if there will be metadata details
         */
        public boolean hasMetadata() {
            return thisHasMetadata;
        }
    }

    /**
     * The mode that will be used to select topics.
     */
    public static enum SelectionMode {
        /** Adds topics to the selection. */
        ADD("A"),
        /** Replaces all selected topics with the newly selected topics. */
        REPLACE("R"),
        /** Removes topics from the selection. */
        REMOVE("D"),
        /** Clears all previously selected topics. */
        CLEAR("X");

        private final String theCode;

        private static final Map<String, SelectionMode> theCodeToEnum;

        static {
            // This follows the same pattern as NotificationLevel: the map is built once, after all
            // constants exist.
            theCodeToEnum = new HashMap<String, SelectionMode>();
            for (SelectionMode mode : SelectionMode.values()) {
                theCodeToEnum.put(mode.getCode(), mode);
            }
        }

        /**
         * Returns the SelectionMode for the specified code or <code>null</code> if the code is unrecognised.
         * 
         * @param aCode
         * @return SelectionMode
         */
        public static SelectionMode fromCode(String aCode) {
            // Lookup is case-sensitive: "A" gives ADD, but "a" gives null.
            return theCodeToEnum.get(aCode);
        }

        /**
         * REMOVE uses "D" because "R" already belongs to REPLACE, and codes must not collide in
         * the map.
         */
        private SelectionMode(String aCode) {
            theCode = aCode;
        }

        /**
         * Get the code associated with this SelectionMode.
         * 
         * @return String code.
         */
        public String getCode() {
            return theCode;
        }
    }

    /**
     * Returns the ServerConnection associated with this object.
     * 
     * @return ServerConnection
     */
    ServerConnection getConnection();

    /**
     * Sets the notification level.
     * 
     * @param level
     *            One of the supported {@link NotificationLevel} values.
     * @throws APIException
     *             if this fails.
     * @deprecated Use {@link #setNotificationDetails(NotificationLevel, boolean, boolean)} instead.
     */
    @Deprecated
    void setNotificationLevel(NotificationLevel level) throws APIException;

    /**
     * Sets the notification details.
     * 
     * @param level
     *            The notification level.
     * @param removal
     *            Whether removal notifications should be included.
     * @param update
     *            Whether update notifications should be included.
     * @throws APIException Operation failed
     */
    void setNotificationDetails(NotificationLevel level, boolean removal, boolean update) throws APIException;

    /**
     * Get the current notification level.
     * 
     * @return NotificationLevel
     */
    NotificationLevel getNotificationLevel();

    /**
     * Get whether removal notifications are enabled.
     * 
     * @return boolean True if enabled.
     */
    boolean isNotifyingRemoval();

    /**
     * Get whether update notifications are enabled.
     * 
     * @return boolean True if enabled.
     */
    boolean isNotifyingUpdate();

    /**
     * Selects the topics this notification session is interested in receiving notifications for.
     * @param mode to select topics
     * @param topicSet topics to select
     * @throws APIException Operation failed
     */
    void select(SelectionMode mode, TopicSet topicSet) throws APIException;

}
