package com.dortaria.diffusion.api.client.notify;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ServerConnection;
import com.dortaria.diffusion.api.topic.TopicSet;

import java.util.HashMap;
import java.util.Map;

/**
 * A topic notification topic handler object is used to register notifications
 * and notification filters.
 */
@Deprecated
public interface TopicNotifyTopicHandler {

  /**
   * Topic notification levels, each defining whether properties and metadata
   * are sent.
   */
  public enum NotificationLevel {

    /**
     * Codes are distinct strings "0" to "4" that fromCode looks up. MINIMUM and NONE carry the
     * same flags and differ only in their code.
     */
    MINIMUM("0", false, false),
    PROPERTIES("1", true, false),
    METADATA("2", false, true),
    FULL("3", true, true),
    NONE("4", false, false);

    private final String theCode;
    private final boolean thisHasProperties;
    private final boolean thisHasMetadata;
    /**
     * The static block below fills this map after every constant is constructed. The block must
     * stay after this declaration, or it would write to a null map.
     */
    private static final Map<String, NotificationLevel> theCodeToEnum = new HashMap<String, NotificationLevel>();
    static {
      for (NotificationLevel l : values()) {
        theCodeToEnum.put(l.getCode(), l);
      }
    }

    /**
     * Exact, case-sensitive lookup. Returns null for null or for any code not listed above.
     */
    public static NotificationLevel fromCode(String code) {
      return theCodeToEnum.get(code);
    }

    NotificationLevel(String code, boolean hasProperties, boolean hasMetadata) {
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
   * Methods of filtering topic notifications.
   */
  public enum SelectionMode {

    /**
     * REMOVE uses "D" because REPLACE already uses "R". Each code must be unique, since a
     * duplicate would overwrite the earlier entry in the lookup map.
     */
    ADD("A"),
    REPLACE("R"),
    REMOVE("D"),
    CLEAR("X");

    private final String theCode;
    private static final Map<String, SelectionMode> theCodeToEnum = new HashMap<String, SelectionMode>();
    static {
      for (SelectionMode s : values()) {
        theCodeToEnum.put(s.getCode(), s);
      }
    }

    /**
     * Case-sensitive, unlike PageOption.parse, so "a" gives null, as does any unknown code.
     */
    public static SelectionMode fromCode(String code) {
      return theCodeToEnum.get(code);
    }

    SelectionMode(String code) {
      theCode = code;
    }

    public String getCode() {
      return theCode;
    }
  }

  /**
   * Return the session to which this topic handler is associated.
   */
  public ServerConnection getConnection();

  /**
   * Set the notification level for this topic handler.
   * 
   * @param level Set the level to define what information is sent in
   *            notifications.
   * @deprecated In favor of
   *             {@link #setNotificationDetails(com.dortaria.diffusion.api.client.notify.TopicNotifyTopicHandler.NotificationLevel, boolean, boolean)}.
   */
  @Deprecated
  public void setNotificationLevel(NotificationLevel level)
                                                           throws APIException;

  /**
   * Set the notification details for this topic handler.
   * 
   * @param level Set the level to define what information is sent in
   *            notifications.
   * @param notifyFullMetaData Whether full metadata is notified.
   * @param suppressNotificationTopicSessionsReset Whether to suppress the
   *            reset of existing notification subscriptions.
   */
  public void setNotificationDetails(NotificationLevel level,
                                     boolean notifyFullMetaData,
                                     boolean suppressNotificationTopicSessionsReset)
                                                                                    throws APIException;

  /**
   * Get the current topic notification level.
   * 
   * @return NotificationLevel.
   */
  public NotificationLevel getNotificationLevel();

  /**
   * Is this handler notifying topic removal events?
   */
  public boolean isNotifyingRemoval();

  /**
   * Is this handler notifying topic update events?
   */
  public boolean isNotifyingUpdate();

  /**
   * Set the selection mode for filtering topic notifications.
   * 
   * @param mode How the topic set is applied to the selection.
   * @param topicSet The topics to select.
   */
  public void select(SelectionMode mode,
                     TopicSet topicSet) throws APIException;
}
