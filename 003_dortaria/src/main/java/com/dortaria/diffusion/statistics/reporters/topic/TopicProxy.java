package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.TopicDataType;
import com.dortaria.diffusion.api.data.metadata.MMessage;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.data.metadata.MetadataFactory;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Metric;

/**
 * This proxy is responsible for translating a Topic as a Record.
 *
 * @param <T> The type of Metric that we are creating a Record for.
 *
 */
public abstract class TopicProxy<T extends Metric> {
  /**
   * Simple types for mapping Metric types to the right proxies.
   */
  public static enum TYPE {
    /**
     * Constants are keys in TopicReporter's proxy map. A constant with no entry there makes that
     * metric type ignored.
     */
    COUNTER,
    METER,
    GAUGE,
    TIMER,
    HISTOGRAM;
  }

  /**
   * The name of the Record stored in the Diffusion topic - hard coded name.
   */
  private static String RECORD_NAME = "values";

  /**
   * The metadata for the Topic.
   */
  private MMessage metadata;

  /**
   * Return the Name of the Proxy.
   *
   * @return Name
   */
  protected abstract String getName();

  /**
   * Creates and returns a new record.
   *
   * @return Record
   */
  protected Record getRecord() throws APIException {
    // Each call returns a new Record over the shared cached metadata. The name must match the
    // record added in getMetadata.
    return new Record(getMetadata().getRecord(RECORD_NAME));
  }

  /**
   * Generates the metadata for the Topic if it is null, else just returns it.
   * This way we only build the metadata the first time it is asked for.
   *
   * @return The Topic's Metadata
   *
   * @throws APIException If any exceptions throw.
   */
  public MMessage getMetadata() throws APIException {
    // Built only on first use and cached per proxy instance. Since TopicReporter keeps one static
    // instance per type, it is built once per type.
    if (metadata == null) {
      metadata = MetadataFactory.newMetadata(getName(), TopicDataType.RECORD);
      buildMetadata(metadata.addRecord(RECORD_NAME));
    }
    return metadata;
  }

  /**
   * Extend to add extra metadata to the Topic.
   *
   * @param record the record
   * @throws APIException If any exceptions throw.
   */
  protected abstract void buildMetadata(MRecord record) throws APIException;

  /**
   * Populate will fill and return a Record used for a Topic message. We use the
   * Generic Metric wrapper to keep compile time checks.
   *
   * @param m Metric wrapper
   * @return Message Record
   * @throws APIException If any exceptions throw
   */
  @SuppressWarnings("unchecked")
  public final Record populate(Metric m) throws APIException {
    // The cast is unchecked. The caller must pass a metric matching T, or the subclass's populate
    // fails with ClassCastException.
    Record r = getRecord();
    populate(r, (T) m);
    return r;
  }

  /**
   * Publishes the metric as a topic distribution message.
   * 
   * @param topic the topic to publish to
   * @param metric the metric to publish
   * @throws APIException if caught
   */
  @SuppressWarnings("unchecked")
  public final void publish(Topic topic, Object metric) throws APIException {
    // Same unchecked cast as populate. The metric must match the proxy chosen by its TYPE, or the
    // subclass's publish throws ClassCastException.
    publish(topic, (T) metric);
  }

  /**
   * Publishes the metric as a topic distribution message.
   * 
   * @param topic the topic to publish to
   * @param metric the metric to publish
   * @throws APIException if caught
   */
  public abstract void publish(Topic topic, T metric) throws APIException;

  /**
   * The actual implementation for converting a Metric into a Record.
   *
   * @param r The Record
   * @param m The Metric wrapper.
   * @throws APIException If any exceptions throw
   */
  public abstract void populate(Record r, T m) throws APIException;

}
