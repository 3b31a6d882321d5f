package com.dortaria.diffusion.api.client.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.HashMap;
import java.util.Map;

/**
* Topic notification topic
**/
public interface TopicNotifyTopicHandler {

    /**
     * Gets the connection being used by this handler.
     *
     * @return connection
     */
    ServerConnection getConnection();

    /**
     * Sets the notification level.
     *
     * @param notificationLevel the notification level
     * @throws APIException on failure
     */
     void setNotificationLevel(final NotificationLevel notificationLevel) throws APIException;

    /**
     * Sets the notification details for the given mode. The two boolean parameters are used to activate or deactivate sending 'Update' notifications or
     * 'Removal' notifications. Set the parameter to true to activate the sending of such notifications.
     *
     * @param notificationLevel the notification notificationLevel
     * @param notifyUpdate enable or disable sending notification of update of topics.
     * @param notifyRemove enable or disable sending notification of removal of topics.
     * @throws APIException on failure
     */
     void setNotificationDetails(final NotificationLevel notificationLevel, final boolean notifyUpdate, final boolean notifyRemove) throws APIException;

    /**
     * Gets the notification level
     * @return The notification level.
     */
    NotificationLevel getNotificationLevel();

    /**
     * Returns the notification of removal
     * @return The notification of removal
     */
    boolean isNotifyingRemoval();

    /**
     * Returns the notification of update
     * @return The notification of update
     */
    boolean isNotifyingUpdate();

    /**
     * Allow 'applying' a selection mode to the internal selection list.
     * @param mode The selection mode
     * @param selectedChildren the paths that need to be selected
     */
    void select(final SelectionMode mode, final TopicSet selectedChildren) throws APIException;

    
    /**
     * Level of detail sent in topic notifications, identified by a code.
     */
    enum NotificationLevel {
        /**
         * The flags combine into the levels: FULL has both properties and metadata. MINIMUM and
         * NONE both have neither, so only their codes tell them apart.
         */
        MINIMUM("0", false, false), PROPERTIES("1", true, false), METADATA("2", false, true), FULL("3", true, true), NONE("4", false, false);
        
        private final String theCode;
        private final boolean thisHasProperties;
        private final boolean thisHasMetadata;
        
        /**
         * The map is filled in the static block because an enum constructor may not touch a static
         * field. The constants exist before this block runs.
         */
        private final static Map<String, NotificationLevel> theCodeToEnum = new HashMap<>();

        static {
            // Codes must stay unique, since a repeated code would overwrite the earlier entry and
            // that level could no longer be looked up.
            for (NotificationLevel enumCur : NotificationLevel.values()) {
                theCodeToEnum.put(enumCur.getCode(),enumCur);
            }
        }
        
        /**
         * Returns null for an unknown code or a null code, so callers must check the result. For
         * example, "3" gives FULL and "5" gives null.
         */
        public static NotificationLevel fromCode(String code) {
            return theCodeToEnum.get(code);
        }

        NotificationLevel(final String code, final boolean hasProperties, final boolean hasMetadata) {
            theCode = code;
            thisHasProperties = hasProperties;
            thisHasMetadata = hasMetadata;
        }
        
        public String getCode() {
            return theCode;
        }
        
        public boolean hasProperties() {
            return thisHasProperties;
        }
        
        public boolean hasMetadata() {
            return thisHasMetadata;
        }
    }

    
    /**
     * Ways of changing the selection, identified by a code.
     */
    enum SelectionMode {
        /**
         * REPLACE uses "R", so REMOVE is "D". Every code has to differ for the lookup map to reach
         * each mode.
         */
        ADD("A"), REPLACE("R"), REMOVE("D"), CLEAR("X");
        
        private final String theCode;
        private final static Map<String, SelectionMode> theCodeToEnum = new HashMap<>();

        static {
            for (SelectionMode enumCur : SelectionMode.values()) {
                theCodeToEnum.put(enumCur.getCode(),enumCur);
            }
        }
        
        /**
         * The match is exact and case-sensitive: "A" gives ADD, while "a", unknown codes and null
         * give null.
         */
        public static SelectionMode fromCode(String code) {
            return theCodeToEnum.get(code);
        }

        SelectionMode(final String code) {
            theCode = code;
        }
        
        public String getCode() {
            return theCode;
        }
    }

}
