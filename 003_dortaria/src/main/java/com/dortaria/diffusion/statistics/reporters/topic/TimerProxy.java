/*
 * Turns a Timer into topic data that combines both other shapes: eleven duration statistics like
 * the histogram proxy, then four rate fields like the meter proxy, fifteen fields in all. The base
 * class builds the record metadata once from buildMetadata. populate fills a record by field name,
 * and publish sends the same fifteen values as a positional delta message.
 */
package com.dortaria.diffusion.statistics.reporters.topic;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.data.metadata.MRecord;
import com.dortaria.diffusion.api.message.Record;
import com.dortaria.diffusion.api.topic.Topic;
import com.yammer.metrics.Snapshot;
import com.yammer.metrics.Timer;

/**
 * Proxy for translating a Timer into a Diffusion Record's metadata and values.
 * 
 */
public class TimerProxy extends TopicProxy<Timer> {
  private static String NAME = "TimerProxy";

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
    // The rate fields come after the snapshot fields, and publish keeps this order by putting the
    // four rates last.
    record.addField("mean_rate");
    record.addField("m1");
    record.addField("m5");
    record.addField("m15");
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void populate(Record record, Timer metric) throws APIException {
    // All duration statistics come from this one snapshot, while the count and the four rates are
    // read from the timer itself through separate calls. The snapshot's values and the timer's
    // totals are therefore taken at slightly different moments.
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
    record.setField("mean_rate", metric.getMeanRate());
    record.setField("m1", metric.getOneMinuteRate());
    record.setField("m5", metric.getFiveMinuteRate());
    record.setField("m15", metric.getFifteenMinuteRate());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void publish(Topic topic, Timer metric) throws APIException {
    Snapshot shot = metric.getSnapshot();
    // Fifteen strings in the field order of buildMetadata: the count, the ten snapshot statistics,
    // then mean_rate, m1, m5 and m15. The snapshot values are passed as the snapshot returns them,
    // with no unit conversion here.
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
        String.valueOf(shot.get999thPercentile()),
        String.valueOf(metric.getMeanRate()),
        String.valueOf(metric.getOneMinuteRate()),
        String.valueOf(metric.getFiveMinuteRate()),
        String.valueOf(metric.getFifteenMinuteRate())
    );
  }

}
