package com.dortaria.diffusion.topics.details;

import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;

import java.util.Map;

/**
 * Internal representation of a {@link TopicSpecification}.
 *
 * This is class is to be used for both serialisation and runtime checks. The
 * external interface does not allow access to the value data type.
 */
public interface InternalTopicSpecification<V> extends TopicSpecification {

  /**
   * @return if the topic retains values
   */
  public boolean retainsValue();

  /**
   * @return if it publishes only values to subscribers, or if it publishes
   *         individual properties rather than the whole value.
   */
  public boolean publishesValuesOnly();

  /**
   * @return if the topic validates values on publish
   */
  public boolean validatesValues();

  /**
   * @return if the topic is persistent
   */
  public boolean isPersistent();

  /**
   * @return {@code true} if the topic is an alerting topic.
   */
  public boolean isAlertTopic();

  /**
   * @return The conflation policy for the topic
   */
  public ConflationPolicy getConflationPolicy();

  /**
   * @return the priority of the topic
   */
  public TopicPriority getTopicPriority();

  /**
   * @return the compression level for the topic
   */
  public int getCompressionLevel();

  /**
   * @param principal
   *          authenticated principal to check
   * @return whether the principal is authorized to operate on the topic.
   */
  public boolean isPrincipalAuthorised(AuthenticatedPrincipal principal);

  /**
   * @return whether to tidy orphaned messages when a session unsubscribes.
   */
  public boolean tidiesOnUnsubscribe();

  /**
   * @return the data type of the topic value
   */
  public DataType<V> getDataType();

  /**
   * @return the expected value data type of the time series events which are
   *         published to the topic.
   */
  public DataType<?> getTimeSeriesValueDataType();

  /**
   * @return An internal bytes instance with serialised properties
   */
  public IBytes getSerialisedProperties();

  /**
   * Tests if this specification is equal to a specified specification ignoring
   * the "_CREATOR" property.
   *
   * @param topicSpec
   *          the specification to compare to
   * @return {@code true} if the specifications are considered equal,
   *         {@code false} otherwise
   */
  public boolean equalsIgnoringCreator(TopicSpecification topicSpec);

  /**
   * Conflation policies.
   */
  public enum ConflationPolicy {
    /**
     * The parser in InternalTopicSpecificationImpl never yields CONFLATE or ALWAYS for a time
     * series topic: an absent CONFLATION gives OFF there, and an explicit 'conflate' or 'always'
     * is rejected. Other topic types default to CONFLATE.
     */
    OFF, CONFLATE, UNSUBSCRIBE, ALWAYS
  }

  /**
   * Topic priorities. Topic updates are processed according to their priority.
   * On High > Default > Low.
   */
  public enum TopicPriority {
    /**
     * The priority parser matches these names case-insensitively, so renaming a constant changes
     * which PRIORITY values are accepted. Absent or unmatched values fall back to DEFAULT.
     */
    LOW, DEFAULT, HIGH
  }

  /**
   * Determine whether the specified property set contains any properties that
   * influence the lifecycle of the topic.
   *
   * @param properties
   *          the property map
   * @return {@code true} if the specified property set contains a property that
   *         influences the lifecycle
   */
  static boolean containsLifecycleProperties(Map<String, String> properties) {
    // Only key presence counts, not the value, so "PERSISTENT" set to "true" still reports a
    // lifecycle property. Keys are matched case-sensitively, and an empty map gives false.
    return properties.containsKey("PERSISTENT")
        || properties.containsKey("REMOVAL")
        || properties.containsKey("OWNER");
  }

}
