/*
 * Turns a Meter into topic data: a record with five fields and a positional delta message that
 * carries the same values as strings. The fields are the count, the mean rate, and the one-, five-
 * and fifteen-minute rates. Unlike the histogram and timer proxies, it needs no snapshot, since
 * every value is read straight from the meter.
 */
package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Meter;

/**
 * Proxy for translating a Meter into a Diffusion Record's metadata and values.
 * 
 */
public class MeterProxy extends TopicProxy<Meter> {
  private static String NAME = "MeterProxy";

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
    // Add the rate count fields to the metadata
    record.addField("count");
    record.addField("mean_rate");
    record.addField("m1");
    record.addField("m5");
    record.addField("m15");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void populate(Record record, Meter metric) throws APIException {
    // Set the values
    record.setField("count", metric.getCount());
    record.setField("mean_rate", metric.getMeanRate());
    record.setField("m1", metric.getOneMinuteRate());
    record.setField("m5", metric.getFiveMinuteRate());
    record.setField("m15", metric.getFifteenMinuteRate());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(Topic topic, Meter metric) throws APIException {
    // The five strings follow the field order set in buildMetadata, so the count comes first and
    // m15 last, matching the record's layout.
    topic.publishDeltaMessage(
        String.valueOf(metric.getCount()),
        String.valueOf(metric.getMeanRate()),
        String.valueOf(metric.getOneMinuteRate()),
        String.valueOf(metric.getFiveMinuteRate()),
        String.valueOf(metric.getFifteenMinuteRate())
    );
  }

}
