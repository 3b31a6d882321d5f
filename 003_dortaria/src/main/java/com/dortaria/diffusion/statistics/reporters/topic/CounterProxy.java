package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Counter;

/**
 * Proxy for translating a Counter into a Diffusion Record's metadata and
 * values.
 * 
 */
public class CounterProxy extends TopicProxy<Counter> {
  private static String NAME = "CounterProxy";

  /**
   * {@inheritDoc}
   */
  public void populate(Record record, Counter m) throws APIException {
    // Set the current value of the counter
    record.setField("count", m.getCount());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected void buildMetadata(MRecord record) throws APIException {
    // Add the count field to the metadata, this represents the current count of
    // the counter.
    record.addField("count");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  protected String getName() {
    return NAME;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(Topic topic, Counter metric) throws APIException {
    // The single value matches the one "count" field in buildMetadata. Delta values are
    // positional, not keyed by field name.
    topic.publishDeltaMessage(String.valueOf(metric.getCount()));
  }

}
