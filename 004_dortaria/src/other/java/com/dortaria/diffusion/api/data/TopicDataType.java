package com.dortaria.diffusion.api.data;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Enumerates the different data types that may be attributed to a topic.
 */
public enum TopicDataType
{

  /**
   * No topic data type.
   */
  NONE("N", "None"),

  /**
   * Represents topics whose messages are a single value.
   */
  SINGLE_VALUE("S", "Single"),

  /**
   * Represents topics whose messages are described by record metadata.
   */
  RECORD("R", "Record"),

  /**
   * Represents all topic data types that indicate that a topic header contains
   * a Google Protocol Buffer descriptor.
   * 
   * @deprecated this is no longer supported
   */
  @Deprecated
  PROTOCOL_BUFFER("G", "Google protocol buffer"),

  /**
   * Represents all topic data types that indicate that a topic is custom.
   * 
   * @deprecated this is no longer supported
   */
  @Deprecated
  CUSTOM("U", "Custom"),

  /**
   * Represents a slave topic.
   */
  SLAVE("SD", "Slave"),

  /**
   * Represents a service topic.
   */
  @Deprecated
  SERVICE("SV", "Service"),

  /**
   * Represents a paged string topic.
   */
  @Deprecated
  PAGED_STRING("PS", "Paged string"),

  /**
   * Represents a paged record topic.
   */
  @Deprecated
  PAGED_RECORD("PR", "Paged record"),

  /**
   * Represents a Topic Notify topic.
   */
  @Deprecated
  TOPIC_NOTIFY("TN", "Topic Notify"),

  /**
   * Represents a Routing topic
   */
  ROUTING("RO", "Routing"),

  /**
   * Represents all topic data types that indicate that a topic is a virtual
   * child topic.
   * @deprecated this is no longer supported
   */
  @Deprecated
  CHILD_LIST("C", "Child"),

  /**
   * Represents a universal topic.
   */
  UNIVERSAL("UN", "Universal");

  /**
   * Type code identifying each data type.
   */
  private final String theTypeCode;

  /**
   * The description of the corresponding data type.
   */
  private final String theDescription;

  /**
   * Maps each type code to its constant. It is filled once, in the static block below, and never
   * changed afterwards.
   */
  private static final Map<String, TopicDataType> BY_TYPE_CODE;

  static
  {
    // Populate type code map
    BY_TYPE_CODE = new HashMap<String, TopicDataType>();
    // An enum's static block runs after all its constants are constructed, so every code is set by
    // this point. Codes must stay distinct: a duplicate would overwrite the earlier entry and make
    // that constant unreachable through getByTypeCode.
    for (final TopicDataType dataType : EnumSet.allOf(TopicDataType.class))
    {
      BY_TYPE_CODE.put(dataType.getTypeCode(), dataType);
    }
  }

  /**
   * Constructor.
   * @param typeCode the type code to be associated with the enum.
   * @param description the description of the data type.
   */
  private TopicDataType(String typeCode, String description)
  {
    theTypeCode = typeCode;
    theDescription = description;
  }

  /**
   * Returns the type code of this data type.
   *
   * @return the type code.
   */
  public String getTypeCode()
  {
    return theTypeCode;
  }

  /**
   * Maps a type code to the corresponding data type.
   *
   * @param typeCode
   *          String containing the type code.
   * @return The data type that corresponds to the type code, or null if there
   *         is none.
   */
  public static TopicDataType getByTypeCode(final String typeCode)
  {
    // The lookup is exact and case sensitive. An unknown code returns null, and so does a null
    // code, because HashMap accepts a null key in get.
    return BY_TYPE_CODE.get(typeCode);
  }

  /**
   * Returns the description of this data type.
   * 
   * @return the description
   */
  public String getDescription()
  {
    return theDescription;
  }
}
