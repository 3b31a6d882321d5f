package com.dortaria.diffusion.api.data;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates the different topic data types supported by Diffusion.
 */
public enum TopicDataType {

    /**
     * Type codes are the lookup keys for getByTypeCode and must stay distinct; a repeated code
     * would leave only the later constant in the index.
     */
    NONE("N", "None"),

    SINGLE_VALUE("S", "Single"),

    RECORD("R", "Record"),

    PROTOCOL_BUFFER("G", "Google protocol buffer"),

    CUSTOM("U", "Custom"),

    SLAVE("SD", "Slave"),

    SERVICE("SV", "Service"),

    PAGED_STRING("PS", "Paged string"),

    PAGED_RECORD("PR", "Paged record"),

    TOPIC_NOTIFY("TN", "Topic Notify"),

    ROUTING("RO", "Routing"),

    CHILD_LIST("C", "Child");

    /**
     * The code used to identify the topic data type
     */
    private final String theTypeCode;

    /** Datatype description */
    private final String theDescription;

    /**
     * Enumerate all the possible values of {@link TopicDataType} and build an index of
     * those values, indexed by their {@link #getTypeCode()} value.
     */
    static private final Map<String, TopicDataType> theEnumsByTypeCode;
    static {
        // Enum constants are constructed before this block runs, so every getTypeCode value is
        // already set when the index is filled.
        theEnumsByTypeCode = new HashMap<String, TopicDataType>();
        for (TopicDataType t : EnumSet.allOf(TopicDataType.class)) {
            theEnumsByTypeCode.put(t.getTypeCode(), t);
        }
    }

    private TopicDataType(
            String typeCode,
            String description) {

        theTypeCode = typeCode;
        theDescription = description;
    }

    /**
     * Returns the code that is used to represent the data type.
     *
     * @return the code (e.g. &quot;S&quot;, &quot;R&quot;, etc)
     */
    public String getTypeCode() {
        return theTypeCode;
    }

    /**
     * Returns the TopicDataType that is represented by the specified typeCode, or
     * <code>null</code> if the typeCode is not recognized.
     *
     * @param typeCode The type code
     * @return The topic data type
     */
    public static TopicDataType getByTypeCode(String typeCode) {
        // Lookup is exact and case-sensitive; an unknown or null code gives null rather than an
        // exception.
        return theEnumsByTypeCode.get(typeCode);
    }

    /**
     * Returns a textual description of this topic data type.
     *
     * @return a textual description
     */
    public String getDescription() {
        return theDescription;
    }

}
