package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.TopicPropertyNormalisers;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.jcip.annotations.Immutable;

/**
 * Details of properties to use for topics when mapping source topic
 * specification to target topic specification.
 */
@Immutable
public final class TopicSpecificationMapping {

  static final Set<String> SUPPORTED_PROPERTIES = ImmutableSet.of(
      "COMPRESSION",
      "CONFLATION",
      "DONT_RETAIN_VALUE",
      "PRIORITY",
      "PUBLISH_VALUES_ONLY",
      "TIDY_ON_UNSUBSCRIBE",
      "TIME_SERIES_RETAINED_RANGE",
      "TIME_SERIES_SUBSCRIPTION_RANGE"
  );

  private static final int MILLIS_IN_A_SECOND = 1_000;

  private static final int MILLIS_IN_AN_HOUR = 60 * 60 * MILLIS_IN_A_SECOND;

  /**
   * The parser for time series ranges.
   */
  private final TimeSeriesRangeParser rangeParser;

  /** Map of new properties. */
  private final Map<String, String> newProperties = new HashMap<>();

  private final TopicType topicType;

  TopicSpecificationMapping(
      String viewName,
      TimeSeriesRangeParser rangeParser,
      Map<String, String> overriddenProperties,
      TopicType topicType) {

    // Overrides not in SUPPORTED_PROPERTIES are silently dropped.
    overriddenProperties.forEach((k, v) -> {
      if (SUPPORTED_PROPERTIES.contains(k)) {
        newProperties.put(k, v);
      }
    });

    // Set after the overrides, so these two always hold these values.
    newProperties.put("_VIEW", viewName);
    newProperties.put("PERSISTENT", "false");

    this.rangeParser = rangeParser;
    this.topicType = topicType;
  }

  /**
   * Mapped the specified source topic specification to a target topic
   * specification.
   *
   * @param specification the source topic specification
   * @param topicServices provides services for creating topic specifications
   * @return a topic creation specification
   * @exception IllegalArgumentException Thrown if the specification cannot
   *        be mapped.
   */
  public InternalTopicSpecification<?> mapSpecification(
      TopicSpecification specification,
      TopicViewTopicServices topicServices)
      throws IllegalArgumentException {

    // Works on a copy; these three source properties are never carried to the target.
    Map<String, String> propertyMap = new HashMap<>(specification.getProperties());
    propertyMap.remove("REMOVAL");
    propertyMap.remove("_CREATOR");
    propertyMap.remove("VALIDATE_VALUES");
    TopicType sourceTopicType = specification.getType();

    // Converting a non time series source to time series records its type, lowercased, as the
    // event value type.
    if (topicType == TopicType.TIME_SERIES && sourceTopicType != TopicType.TIME_SERIES) {
      // Map the type of time series event data
      propertyMap.put("TIME_SERIES_EVENT_VALUE_TYPE", sourceTopicType.toString().toLowerCase());
    }

    // A null topic type keeps the source type.
    TopicType targetTopicType = topicType == null ? sourceTopicType : topicType;

    if (targetTopicType == TopicType.TIME_SERIES) {
      // Take time series range properties into account
      propertyMap.putAll(getNewPropertiesForTimeSeriesSpecification(sourceTopicType, propertyMap));
    }
    else {
      // Add non time series properties
      propertyMap.putAll(newProperties);
    }

    // Properties are normalised for the target type before the specification is built.
    return topicServices.newInternalTopicSpecification(
        targetTopicType,
        TopicPropertyNormalisers.NORMALISERS.normaliseProperties(
            targetTopicType,
            propertyMap));
  }

  /**
   * Set new time series properties considering requirements from the source
   * time series specification.
   *
   * @param sourceTopicType the type of the source topic
   * @param currentProperties the source topic properties
   * @return the map of new time series properties
   */
  private Map<String, String> getNewPropertiesForTimeSeriesSpecification(
      TopicType sourceTopicType,
      Map<String, String> currentProperties) {

    // Without these two overrides the stored properties are returned unchanged.
    if (newProperties.containsKey("CONFLATION") || newProperties.containsKey("TIME_SERIES_RETAINED_RANGE")) {
      Map<String, String> mapProperties = new HashMap<>(newProperties);
      String retainedRange = newProperties.get("TIME_SERIES_RETAINED_RANGE");
      if (retainedRange != null) {
        if (sourceTopicType == TopicType.TIME_SERIES) {
          String sourceRetainedRange = currentProperties.get("TIME_SERIES_RETAINED_RANGE");

          long sourceLimit;
          long sourceDuration;
          // A time series source with no retained range is treated as limit 10 and no time bound.
          if (sourceRetainedRange == null) {
            sourceLimit = 10;
            sourceDuration = Long.MAX_VALUE;
          }
          else {
            TimeSeriesRangeParser.Range sourceRange = rangeParser.parse(sourceRetainedRange);
            sourceLimit = sourceRange.getLimit();
            sourceDuration = sourceRange.getDuration();
          }

          TimeSeriesRangeParser.Range targetRange = rangeParser.parse(retainedRange);
          long targetLimit = targetRange.getLimit();
          long targetDuration = targetRange.getDuration();

          // The target may never retain more than the source on either axis. Source limit 5 with
          // no time bound and target 1 hour with limit 20 give "last 1h limit 5". Otherwise the
          // target expression is kept as written.
          if (sourceLimit < targetLimit || sourceDuration < targetDuration) {
            mapProperties.put(
                "TIME_SERIES_RETAINED_RANGE",
                toRangeExpression(Math.min(sourceLimit, targetLimit), Math.min(sourceDuration, targetDuration)));
          }
        }
        else {
          // A non time series source has no range to narrow against, so the override is used as
          // given.
          mapProperties.put("TIME_SERIES_RETAINED_RANGE", retainedRange);
        }
      }

      // Conflation policies "always" and "conflate" are not passed on
      String conflationPolicy = newProperties.get("CONFLATION");
      // Compared ignoring case; other conflation values are kept.
      if ("always".equalsIgnoreCase(conflationPolicy) || "conflate".equalsIgnoreCase(conflationPolicy)) {
        mapProperties.remove("CONFLATION");
      }

      return mapProperties;
    }

    return newProperties;
  }

  /**
   * Create a string representation of limit and duration.
   *
   * @param limit the limit for the range
   * @param duration the duration for the range
   * @return the text representation of the range
   */
  private static String toRangeExpression(long limit, long duration) {
    StringBuilder builder = new StringBuilder(36);

    // Long.MAX_VALUE on either axis means unbounded and is left out; if both are, the result is
    // empty.
    if (duration < Long.MAX_VALUE) {
      builder.append("last ");
      // Hours are tried before seconds: 7,200,000 gives "2h", 90,000 gives "90s", 1,500 gives
      // "1500ms".
      if (duration % MILLIS_IN_AN_HOUR == 0) {
        builder.append(duration / MILLIS_IN_AN_HOUR);
        builder.append('h');
      }
      else if (duration % MILLIS_IN_A_SECOND == 0) {
        builder.append(duration / MILLIS_IN_A_SECOND);
        builder.append('s');
      }
      else {
        builder.append(duration);
        builder.append("ms");
      }
      if (limit < Long.MAX_VALUE) {
        builder.append(' ');
      }
    }

    if (limit < Long.MAX_VALUE) {
      builder.append("limit ");
      builder.append(limit);
    }

    return builder.toString();
  }

  /**
   * @return A template for creating new topic specification.
   */
  String getTemplate() {
    StringBuilder builder = new StringBuilder(128);
    // The four fixed entries come first; the view properties follow in unspecified HashMap order.
    builder.append("'REMOVAL':'', '_CREATOR':'', 'OWNER':'', 'VALIDATE_VALUES':''");
    newProperties.forEach((key, value) -> {
      builder
          .append(", '")
          .append(key)
          .append("':'")
          .append(value)
          .append('\'');
    });
    return builder.toString();
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    TopicSpecificationMapping other = (TopicSpecificationMapping) o;
    // The range parser is not part of equality.
    return newProperties.equals(other.newProperties) && Objects.equals(topicType, other.topicType);
  }

  @Override
  public int hashCode() {
    return Objects.hash(newProperties, topicType);
  }

  @Override
  public String toString() {
    return "TopicSpecificationMapping[" + getTemplate() + "]";
  }

}
