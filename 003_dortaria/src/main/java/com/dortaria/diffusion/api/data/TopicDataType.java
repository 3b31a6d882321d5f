package com.dortaria.diffusion.api.data;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * <p>
 * <code>TopicDataType</code> is a typesafe enumeration of the types of
 * Diffusion Server data topic supported by the Diffusion API. There is a
 * generic value <samp>CUSTOM</samp> that is intended for "application" custom
 * data topics.
 * </p>
 *
 */
public enum TopicDataType {

    //***** TOPIC DATA TYPES *****

    /**
     * Topic with no topic data - just a namespace node in the topic tree.
     */
    NONE("N", "None"),
    /**
     * Single value data.
     */
    SINGLE_VALUE("S", "Single"),
    /**
     * Record data model.
     */
    RECORD("R", "Record"),
    /**
     * Google protocol buffer.
     */
    PROTOCOL_BUFFER("G", "Google protocol buffer"),
    /**
     * Custom data.
     */
    CUSTOM("U", "Custom"),
    /**
     * Slave topic in a slave/master relationship.
     */
    SLAVE("SD", "Slave"),
    /**
     * Topic with service functionality.
     */
    SERVICE("SV", "Service"),

    /**
     * Paged string data.
     */
    PAGED_STRING("PS", "Paged string"),
    /**
     * Paged record data.
     */
    PAGED_RECORD("PR", "Paged record"),
    /**
     * Topic notify topic.
     */
    TOPIC_NOTIFY("TN", "Topic Notify"),

    //***** SPECIAL TOPIC TYPES *****

    /**
     * Topic with service routing functionality.
     */
    ROUTING("RO", "Routing"),
    /**
     * Child topic in a parent/child relationship.
     */
    CHILD_LIST("C", "Child"),
    /**
     * State information about a remote control service.
     */
    REMOTE_CONTROL("RC", "Remote control"),
    /**
     * State information about a remote service.
     */
    REMOTE_SERVICE("RS", "Remote service"),
    /**
     * State information about a remote control, in a tree
     * with a relay server.
     */
    REMOTE_CONTROL_RELAY("RCR", "Remote control"),
    /**
     * State information about a remote service, in a tree
     * with a relay server.
     */
    REMOTE_SERVICE_RELAY("RSR", "Remote service");

    private final String theTypeCode;
    private final String theDescription;
    /**
     * Maps each wire code to its constant. Every code below is distinct; a new constant that
     * reused a code would replace the earlier entry, because put overwrites.
     */
    private static final Map<String, TopicDataType> theEnumsByTypeCode;
    static {
        theEnumsByTypeCode = new HashMap<String, TopicDataType>();
        // This is built in a static block because enum constructors may not use this non-constant
        // static field. All constants already exist when this block runs, so allOf sees every one.
        for (final TopicDataType type : EnumSet.allOf(TopicDataType.class)) {
            theEnumsByTypeCode.put(type.getTypeCode(), type);
        }
    }

    private TopicDataType(String typeCode, String description) {
        theTypeCode = typeCode;
        theDescription = description;
    }

    /**
     * Return the topic type code that represents this type on the wire, or
     * in a text-only environment.
     *
     * @return topic type code
     */
    public String getTypeCode() {
        return theTypeCode;
    }

    /**
     * Look up the topic type by the code used to represent the type on the
     * wire, or in a text-only environment.
     *
     * @param typeCode code used on wire/text-only environment to
     *                 represent topic type
     * @return topic type corresponding to code, or <samp>null</samp> if none
     */
    public static TopicDataType getByTypeCode(String typeCode) {
        // The match is exact and case-sensitive. An unknown or null code gives null rather than an
        // exception.
        return theEnumsByTypeCode.get(typeCode);
    }

    /**
     * Return a human-readable description of this topic type.
     *
     * @return description of topic type
     */
    public String getDescription() {
        // Descriptions are for display only. The relay types repeat the plain remote descriptions,
        // so a description cannot identify a type.
        return theDescription;
    }

    /**
     * Simple test to see whether the topic that this type applies to
     * is a remote topic.
     *
     * @return <samp>true</samp> if this topic type corresponds to a remote
     *         topic
     */
    public boolean isRemote() {
        // All four remote kinds, relayed or not, count as remote; every other type does not.
        return this == REMOTE_CONTROL ||
               this == REMOTE_SERVICE ||
               this == REMOTE_CONTROL_RELAY ||
               this == REMOTE_SERVICE_RELAY;
    }

}
