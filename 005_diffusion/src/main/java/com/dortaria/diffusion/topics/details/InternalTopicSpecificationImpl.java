package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.io.bytes.IBytesOutputStream;
import com.dortaria.diffusion.io.bytes.IBytesOutputStreamImpl;
import com.dortaria.diffusion.io.serialisation.impl.AbstractSerialiser;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.utils.PropertyUtils;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Map;
import java.util.zip.Deflater;

/**
 * Internal representation of a {@link TopicSpecificationImpl}. 
 * 
 * This is class is to be used for both serialisation and runtime checks. The
 * external interface does not allow access to the value data type.
 */
public final class InternalTopicSpecificationImpl<V> extends TopicSpecificationImpl
    implements InternalTopicSpecification<V> {

  /**
   * Property prefix for the OWNER property.
   */
  private static final String OWNER_PROPERTY_PREFIX = "$Principal is ";

  /**
   * An unknown topic specification type.
   * This is used as a sentinel value when no topic specification is available.
   */
  static public final InternalTopicSpecification<?> UNKNOWN_TOPIC_TYPE_SPECIFICATION =
      new InternalTopicSpecificationImpl<Object>(TopicType.UNKNOWN_TOPIC_TYPE,
                                                 /* dataType= */null,
                                                 /* timeSeriesValueDataType= */null,
                                                 Collections.emptyMap());

  /**
   * The conflation policy for the topic.
   */
  private final ConflationPolicy theConflationPolicy;

  /**
   * The compression level.
   */
  private final byte compressionLevel;

  /**
   * If the topic retains its value.
   */
  private final boolean thisRetainsValue;

  /**
   * The authorised principal.
   */
  private final String theAuthorisedPrincipal;

  /**
   * If the topic stores its state persistently. Default: true
   */
  private final boolean thisIsPersistent;

  /**
   * If the topic is an alerting topic.
   */
  private final boolean thisIsAlertTopic;

  /**
   * If the topic publishes values only.
   */
  private final boolean thisPublishesValuesOnly;

  /**
   * If the topic validatesValues.
   */
  private final boolean thisValidatesValues;

  /**
   * Whether the topic should tidy orphaned messages on unsubscription.
   */
  private final boolean thisTidiesOnUnsubscribe;

  /**
   * The data type of the topic value.
   */
  private final DataType<V> dataType;

  /**
   * The data type of the time series events published to the topic.
   */
  private final DataType<?> timeSeriesValueDataType;

  /**
   * The serialised properties.
   */
  private final IBytes theSerialisedProperties;

  /**
   * The priority of a topic
   */
  private final TopicPriority priority;

  /**
   * Create an instance.
   * @param type
   *          the topic type.
   * @param dataType
   *          the topic data type.
   * @param timeSeriesValueDataType
   *           the topic time series value data type (if applicable).
   * @param properties
   *          the properties.
   * @throws IllegalArgumentException
   *           if the properties are invalid
   */
  public InternalTopicSpecificationImpl(
      TopicType type,
      DataType<V> dataType,
      DataType<?> timeSeriesValueDataType,
      Map<String, String> properties) throws IllegalArgumentException {

    // Every field below is parsed from getProperties() rather than the argument, so the parsed
    // settings and the serialised bytes agree with what the superclass holds.
    super(properties, type);

    this.dataType = dataType;
    this.timeSeriesValueDataType = timeSeriesValueDataType;

    Map<String, String> filteredProperties = getProperties();

    this.compressionLevel = parseCompressionLevel(filteredProperties.get("COMPRESSION"));
    this.theConflationPolicy = parseConflationPolicy(type, filteredProperties.get("CONFLATION"));
    // Only a case-insensitive "true" turns retention off. An absent, empty or misspelt value
    // leaves the topic retaining its value.
    this.thisRetainsValue =
        !Boolean.parseBoolean(filteredProperties.get("DONT_RETAIN_VALUE"));
    this.theAuthorisedPrincipal = parseOwnerProperty(filteredProperties.get("OWNER"));
    // An absent PERSISTENT defaults to true, but any present value other than "true" makes the
    // topic non-persistent.
    this.thisIsPersistent =
        Boolean
            .parseBoolean(filteredProperties.getOrDefault("PERSISTENT", Boolean.TRUE.toString()));
    this.thisIsAlertTopic =
        Boolean
            .parseBoolean(filteredProperties.getOrDefault("_ALERT", Boolean.FALSE.toString()));

    this.thisTidiesOnUnsubscribe =
        Boolean.parseBoolean(filteredProperties.get("TIDY_ON_UNSUBSCRIBE"));
    // This must follow the assignment of thisRetainsValue, because retainsValue() reads that
    // field. A topic that does not retain values always publishes values only, whatever
    // PUBLISH_VALUES_ONLY says.
    this.thisPublishesValuesOnly =
        !retainsValue()
            || Boolean
                .parseBoolean(filteredProperties.get("PUBLISH_VALUES_ONLY"));
    this.thisValidatesValues =
        Boolean.parseBoolean(filteredProperties.get("VALIDATE_VALUES"));
    // Unlike COMPRESSION and CONFLATION, an unrecognised PRIORITY never throws and quietly becomes
    // DEFAULT.
    this.priority = parsePriority(filteredProperties.get("PRIORITY"));

    // The properties are encoded once here, so getSerialisedProperties() and serialiseProperties()
    // hand out the same bytes without re-encoding.
    IBytesOutputStream out = IBytesOutputStreamImpl.forThread();
    try {
      AbstractSerialiser.writeStringMap(out, filteredProperties);
    } catch (IOException ex) {
      // An IOException is treated as a programming error rather than reported as an invalid
      // property.
      throw new AssertionError(ex);
    }
    theSerialisedProperties = out.toIBytes();

  }

  /**
   * Parse the compression level from property.
   *
   * @param property
   *          the raw string value of the property (may be {@code null}).
   * @return the parsed property value
   * @throws IllegalArgumentException
   *           if the compression level couldn't be parsed.
   */
  private static byte parseCompressionLevel(String property) throws IllegalArgumentException {
    // Values match case-insensitively. With the Deflater constants, an absent value or "low" gives
    // 1, "off"/"false" gives 0, "medium"/"true" gives -1 and "high" gives 9. The level can
    // therefore be negative, and every result fits in a byte.
    if (property == null || "low".equalsIgnoreCase(property)) {
      return Deflater.BEST_SPEED;

    } else if ("off".equalsIgnoreCase(property)
        || "false".equalsIgnoreCase(property)) {
      return Deflater.NO_COMPRESSION;

    } else if ("medium".equalsIgnoreCase(property)
        || "true".equalsIgnoreCase(property)) {
      return Deflater.DEFAULT_COMPRESSION;

    } else if ("high".equalsIgnoreCase(property)) {
      return Deflater.BEST_COMPRESSION;

    } else {
      throw new IllegalArgumentException("Invalid COMPRESSION property value '" + property + "'");
    }
  }

  /**
   * Parse the conflation policy from the property.
   *
   * @param property
   *          the raw string value of the property (may be {@code null}).
   * @return the parsed property value
   * @throws IllegalArgumentException
   *           if the conflation level couldn't be parsed.
   */
  private static ConflationPolicy parseConflationPolicy(TopicType type, String property)
      throws IllegalArgumentException {
    // Here only absence selects the type-dependent default. An explicit value goes through the
    // checks below.
    if (property == null) {
      // Time series topics do not conflate by default.
      return type == TopicType.TIME_SERIES ? ConflationPolicy.OFF
          : ConflationPolicy.CONFLATE;

    } else if ("conflate".equalsIgnoreCase(property)) {
      // CONFLATE and ALWAYS are the two policies refused for time series topics, and OFF and
      // UNSUBSCRIBE are accepted for every type.
      if (type != TopicType.TIME_SERIES) {
        return ConflationPolicy.CONFLATE;
      } else {
        throw new IllegalArgumentException(
            "The CONFLATION property value 'conflate' is not allowed for time series topics");
      }
    } else if ("off".equalsIgnoreCase(property)) {
      return ConflationPolicy.OFF;
    } else if ("unsubscribe".equalsIgnoreCase(property)) {
      return ConflationPolicy.UNSUBSCRIBE;
    } else if ("always".equalsIgnoreCase(property)) {
      if (type != TopicType.TIME_SERIES) {
        return ConflationPolicy.ALWAYS;
      } else {
        throw new IllegalArgumentException(
            "The CONFLATION property value 'always' is not allowed for time series topics");
      }
    } else {
      throw new IllegalArgumentException("Invalid CONFLATION property value '" + property + "'");
    }
  }

  /**
   * Parse the owner property (if specified).
   *
   * @param property
   *          the raw string value of the property (may be {@code null}).
   * @return the parsed property value (may be {@code null})
   * @throws IllegalArgumentException
   *           if the property is badly formed.
   */
  private static String parseOwnerProperty(String property)
      throws IllegalArgumentException {
    // An absent OWNER gives null, and isPrincipalAuthorised then rejects every principal.
    if (property != null) {
      // The prefix match is case-sensitive and includes the trailing space. Only the remainder
      // after it is unquoted.
      if (property.startsWith(OWNER_PROPERTY_PREFIX)) {
        try {
          return PropertyUtils.unquoteAndUnescape(
              property.substring(OWNER_PROPERTY_PREFIX.length()));
        } catch (IllegalArgumentException consume) {
          // The cause's message is dropped, so callers see only this generic message.
          throw new IllegalArgumentException("OWNER property invalid principal name format");
        }
      } else {
        throw new IllegalArgumentException("OWNER property value does not begin with '"
            + OWNER_PROPERTY_PREFIX + "'");
      }
    } else {
      return null;
    }
  }

  /**
   * Parse the priority.
   *
   * @param property
   *          The priority property.
   * @return The TopicPriority. If no valid property specified then {@see TopicPriority.DEFAULT}.
   */
  private static TopicPriority parsePriority(String property) {
    // A null property never matches, because equalsIgnoreCase(null) is false, so it falls through
    // to DEFAULT.
    for (TopicPriority priority : TopicPriority.values()) {
      if (priority.name().equalsIgnoreCase(property)) {
        return priority;
      }
    }
    return TopicPriority.DEFAULT;
  }

  @Override
  public ConflationPolicy getConflationPolicy() {
    return theConflationPolicy;
  }

  @Override
  public int getCompressionLevel() {
    return compressionLevel;
  }

  @Override
  public boolean retainsValue() {
    return thisRetainsValue;
  }

  @Override
  public boolean publishesValuesOnly() {
    return thisPublishesValuesOnly;
  }

  @Override
  public boolean isPersistent() {
    return thisIsPersistent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isAlertTopic() {
    return thisIsAlertTopic;
  }

  @Override
  public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal) {
    // The null test short-circuits, so the principal is dereferenced only when an owner was given.
    return (theAuthorisedPrincipal != null)
        && theAuthorisedPrincipal.equals(principal.getPrincipal());
  }

  @Override
  public boolean validatesValues() {
    return thisValidatesValues;
  }

  @Override
  public boolean tidiesOnUnsubscribe() {
    return thisTidiesOnUnsubscribe;
  }

  @Override
  public IBytes getSerialisedProperties() {
    return theSerialisedProperties;
  }

  @Override
  public TopicPriority getTopicPriority() {
    return priority;
  }

  @Override
  public DataType<V> getDataType() {
    return dataType;
  }

  @Override
  public DataType<?> getTimeSeriesValueDataType() {
    return timeSeriesValueDataType;
  }

  @Override
  public void serialiseProperties(OutputStream out) throws IOException {
    theSerialisedProperties.copyTo(out);
  }

  @Override
  public boolean equalsIgnoringCreator(TopicSpecification other) {
    if (other == null) {
      return false;
    }
    if (getType() != other.getType()) {
      return false;
    }

    Map<String, String> myProperties = getProperties();
    Map<String, String> otherProperties = other.getProperties();
    if (myProperties.size() != otherProperties.size()) {
      /*
       * Property sets different sizes including the creator property not
       * present in both sets.
       */
      return false;
    }

    for (Map.Entry<String, String> entry : myProperties.entrySet()) {
      String key = entry.getKey();
      if ("_CREATOR".equals(key)) {
        // Skip evaluating the creator property value, but it must be present in both
        if (!otherProperties.containsKey(key)) {
          return false;
        }
        continue;
      }
      if (! entry.getValue().equals(otherProperties.get(key))) {
        return false;
      }
    }

    return true;
  }
}
