package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.message.TopicMessage;
import com.dortaria.diffusion.api.topic.Topic;
import com.dortaria.diffusion.publishers.diffusion.jmx.DiffusionJMXNotification;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Notification issued when a multiplexer exceeds packet processing
 * threshold time
 */
public class MultiplexerLatencyNotification extends DiffusionJMXNotification {

  /** Serialization version */
  private static final long serialVersionUID = -8857894427192876137L;

  /** number of notifications */
  private static final AtomicInteger notifCounter = new AtomicInteger(0);

  /** notification type */
  final static String NOTIF_TYPE = "latency.warning";

  /** notification fields */
  private long time;
  private final String multiplexerName;
  private final int load;

  /**
   * Constructor
   *
   * @param multiplexer        multiplexer that caused notification
   * @param time               processing time taken
   * @param latencyThreshold   processing time threshold
   */
  public MultiplexerLatencyNotification(final Multiplexer multiplexer,
                                        final long time,
                                        final long latencyThreshold) {
    // The sequence number comes from a counter shared by all notifications. It starts at 1 and
    // increases with each one created.
    super(NOTIF_TYPE,
        multiplexer,
        notifCounter.incrementAndGet(),
        String.format("Multiplexer \"%s\" exceeded threshold %dms by %dms",
            multiplexer.getName(), latencyThreshold, time));

    this.time = time;
    this.multiplexerName = multiplexer.getName();
    // The client count is taken when the notification is built, not when toMessage runs.
    this.load = multiplexer.getLoad();
  }

  /**
   * @return topic message
   */
  @Override
  public TopicMessage toMessage(final Topic destTopic) throws APIException {
    // Numbers are written as decimal strings, for example a load of 12 becomes "12".
    final TopicMessage result = destTopic.createDeltaMessage();
    populateMessage(result, this);
    result.putRecord("multiplexer.name", multiplexerName);
    result.putRecord("multiplexer.numberOfClients", this.load + "");
    result.putRecord("multiplexer.latencyMs", this.time + "");

    return result;
  }
}
