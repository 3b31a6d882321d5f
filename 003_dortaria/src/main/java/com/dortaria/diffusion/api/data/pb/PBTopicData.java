package com.dortaria.diffusion.api.data.pb;

import com.google.protobuf.AbstractMessage;
import com.google.protobuf.DynamicMessage;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.TimeoutException;
import com.dortaria.diffusion.api.data.PublishingTopicData;

import java.util.HashMap;
import java.util.Map;

/**
 * Extension of {@link TopicData}.
 * <p/>
 * Represents the data associated with a topic that only stores messages of type PB. The PB format of the message is
 * based on the protocol buffer specification.
 * <p/>
 * Users must configure the full name (including the package or outer class in the case of nested definitions) of the
 * generated java class that should be used to parse the PB data. This configuration can be done as follows:
 * <p/>
 * <code>
 * &lt;original-class&gt;protocol buffer java fully qualified class name&lt;/original-class&gt;
 * </code>
 * <p/>
 * Each supported class has a corresponding option for controlling whether revisions are supported for that class. This
 * will also require the protocol buffer definition to have been updated to include diffusion specific options, as shown
 * below:
 * <p/>
 * <code>
 * option (com.dortaria.diffusion.record_group) = true|false;
 * optional int32 delta_id = 1 [(com.dortaria.diffusion.delta_id) = true|false];
 * </code>
 * <p/>
 * The possible values for the options are:
 * <p/>
 * <ul>
 * <li>true - can be configured for field/record_group (as per examples) and one field of type int32 must exist with
 * delta_id set to true. This field will be used by diffusion to track the revisions. Changing the revision value to
 * false will make the service act as if revision were not supported.</li>
 * <li>false (default) - revisions will not be supported.</li>
 * </ul>
 */
public interface PBTopicData extends PublishingTopicData {
    /** The default value for deletion of scalar fields. */
    public static final String DEFAULT_DELETION_VALUE = "<DEL>";

    /**
     * The full name of the generated java class that should be used to parse the PB data.
     *
     * @return full name of the generated java class that should be used to parse the PB data.
     */
    public String getProtoClassName();

    /**
     * The name of the message that is represented by this topic data.
     *
     * @return name of the message that is represented by this topic data
     */
    public String getMessageName();

    /**
     * The valid updates modes.
     *
     * @see PBTopicData#setUpdateMode(UpdateMode)
     */
    public static enum UpdateMode {
        /**
         * The update will be merged with (i.e. not overwrite) the current state. This then generates an update message
         * representing that set of changes, where by repeated elements are never removed.
         */
        PARTIAL("P"),

        /** The new state replaces the old state. This then generates an update for all the update fields. */
        FULL("F");

        /**
         * The single-letter code for the update mode: "P" for PARTIAL and "F" for FULL. It is also
         * the key that fromCode looks up.
         */
        private final String theCode;

        private UpdateMode(String code) {
            theCode = code;
        }

        /**
         * The code.
         *
         * @return the code.
         */
        public String getCode() {
            // Inverse of fromCode: fromCode(m.getCode()) returns m for every constant m.
            return theCode;
        }

        /**
         * The map is filled in the static block below, not from the constructor. Enum constants
         * are created before the other static fields are initialised, so the map would still be
         * null inside the constructor. FULL's "F" is also the code of
         * PagedTopicData.Duplicates.FIRST. Each enum keeps its own map, so the two never clash,
         * but a code alone does not say which enum it belongs to.
         */
        private static final Map<String, UpdateMode> theCodeToEnum = new HashMap<String, UpdateMode>();
        static {
            // Codes must be unique within this enum. A repeated code would overwrite the earlier
            // entry, and fromCode would only ever return the later constant.
            for (UpdateMode mode : UpdateMode.values()) {
                // This is the only place the map is written, during class initialisation. After
                // that it is only read.
                theCodeToEnum.put(mode.getCode(), mode);
            }
        }

        /**
         * Get a mode given the code.
         *
         * @param code
         *
         * @return mode
         */
        public static UpdateMode fromCode(String code) {
            // The match is exact and case-sensitive, so "p" does not find PARTIAL. An unknown or
            // null code returns null rather than throwing, so callers must check the result before
            // use.
            return theCodeToEnum.get(code);
        }
    };

    /** Set whether the update will merge partial trees, or not. See {@link UpdateMode} for details. */
    public void setUpdateMode(PBTopicData.UpdateMode updateMode) throws APIException;

    /** Return whether the update will merge partial trees. */
    public PBTopicData.UpdateMode getUpdateMode();

    /**
     * Set value that is used during publications to represent deleted PB fields.
     * <p/>
     * If the same deletion value is present in a scalar field for both a update and it's current state then no update
     * is produce for the associated field.
     */
    public void setDeletionValue(String deletionValue) throws APIException;

    /** The value that is used during publications to represent deleted PB fields. */
    public String getDeletionValue();

    /**
     * Initialise the data.
     * <p/>
     * See {@link PublishingTopicData#initialise(String)} for details on conversion of the supplied message to the state
     * of the topic data.
     */
    public void initialise(AbstractMessage parsedMessage) throws APIException;

    /**
     * Update this protocol buffer topic data. The update will update this topic data and send new state to subscribed
     * clients, <b>but it will not directly notify the root topic itself (as no data messages on the topic!)</b>.
     * <p/>
     * See {@link #initialise(AbstractMessage)} for details on conversion of the supplied message to the state of the
     * topic data.
     */
    public boolean update(AbstractMessage parsedMessage) throws APIException;

    /**
     * Update this protocol buffer topic data. The update will update this topic data and send new state to subscribed
     * clients <b>and directly notifies the root topic</b> of it's state.
     * <p/>
     * See {@link #initialise(AbstractMessage)} for details on conversion of the supplied message to the state of the
     * topic data.
     */
    public boolean updateAndPublish(AbstractMessage parsedMessage) throws TimeoutException, APIException;

    /**
     * Return the state of this topic data.
     *
     * @return the state of this topic data
     */
    public DynamicMessage getState() throws TimeoutException, APIException;
}
