/*
 * Turns a Histogram into topic data in two forms. The first is a record whose metadata declares
 * eleven fields: the count plus ten snapshot statistics. The second is a positional delta message
 * that carries the same values as strings. The TopicProxy base class builds the metadata once, on
 * first use, while populate and publish read the histogram afresh on every call.
 */
package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Histogram;
import com.yammer.metrics.Snapshot;

/**
 * Proxy for translating a Histogram into a Diffusion Record's metadata and
 * values.
 * 
 */
public class HistogramProxy extends TopicProxy<Histogram> {
  private static String NAME = "HistogramProxy";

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
    record.addField("min");
    record.addField("max");
    record.addField("mean");
    record.addField("stddev");
    record.addField("median");
    record.addField("p75");
    record.addField("p95");
    record.addField("p98");
    record.addField("p99");
    record.addField("p999");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void populate(Record record, Histogram metric) throws APIException {
    // One snapshot serves all ten statistics, so the min, max, mean and percentiles in a record
    // all describe the same set of samples. The count is read from the histogram itself, not from
    // the snapshot.
    final Snapshot shot = metric.getSnapshot();

    // Set the values
    record.setField("count", metric.getCount());
    record.setField("min", shot.getMin());
    record.setField("max", shot.getMax());
    record.setField("mean", shot.getMean());
    record.setField("stddev", shot.getStdDev());
    record.setField("median", shot.getMedian());
    record.setField("p75", shot.get75thPercentile());
    record.setField("p95", shot.get95thPercentile());
    record.setField("p98", shot.get98thPercentile());
    record.setField("p99", shot.get99thPercentile());
    record.setField("p999", shot.get999thPercentile());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(Topic topic, Histogram metric) throws APIException {
    Snapshot shot = metric.getSnapshot();
    // Values go out as strings in the same order in which buildMetadata declares its fields,
    // starting with the count. The snapshot is taken once above, for the same reason as in
    // populate.
    topic.publishDeltaMessage(
        String.valueOf(metric.getCount()),
        String.valueOf(shot.getMin()),
        String.valueOf(shot.getMax()),
        String.valueOf(shot.getMean()),
        String.valueOf(shot.getStdDev()),
        String.valueOf(shot.getMedian()),
        String.valueOf(shot.get75thPercentile()),
        String.valueOf(shot.get95thPercentile()),
        String.valueOf(shot.get98thPercentile()),
        String.valueOf(shot.get99thPercentile()),
        String.valueOf(shot.get999thPercentile())
    );
  }

}
