package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Gauge;

/**
 * Proxy for translating a Gauge into a Diffusion Record's metadata and values.
 * 
 */
public class GaugeProxy extends TopicProxy<Gauge> {
  private static String NAME = "GaugeProxy";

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
  protected void buildMetadata(MRecord record) throws APIException {
    // Add the value field to the metadata, this represents the current value of
    // the gauge.
    record.addField("value");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void populate(Record record, Gauge metric) throws APIException {
    // Set the value
    record.setField("value", new Object[] {String.valueOf(metric.getValue())});
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(Topic topic, Gauge metric) throws APIException {
    // String.valueOf turns a null gauge value into the text "null" rather than failing. The single
    // value matches the one "value" field.
    topic.publishDeltaMessage(String.valueOf(metric.getValue()));
  }

}
