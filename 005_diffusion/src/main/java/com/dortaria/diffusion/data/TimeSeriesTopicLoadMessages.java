package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.data.TimeSeriesTopicImpl.IBYTES_EVENT_DATA_TYPE;
import static com.dortaria.diffusion.data.UniversalTopicImpl.diff;
import static com.dortaria.diffusion.io.bytes.IBytes.toIBytes;
import static com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages.Scope.ALL_MESSAGES;
import static com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages.Scope.LATEST_VALUE_MESSAGE;
import static com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages.Scope.SUBSCRIPTION_MESSAGES;
import static com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl.createDeltaMessageSource;
import static com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSourceImpl.createValueMessageSource;
import static com.dortaria.diffusion.utils.ConfigurationUtils.getIntegerSystemProperty;
import static java.util.Collections.singletonList;
import static java.util.Comparator.comparingLong;
import static java.util.stream.Collectors.toList;

import com.dortaria.diffusion.client.features.TimeSeries.Event;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.message.MessageMultiplexerTopic;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicLoadMessages;
import com.dortaria.diffusion.multiplexer.server.subscription.TopicMessageSource;
import com.dortaria.diffusion.server.timeseries.TimeSeriesQueryable;
import com.dortaria.diffusion.threads.MultiplexerOnly;
import com.dortaria.diffusion.timeseries.query.RangeQueryParameters;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.jcip.annotations.NotThreadSafe;

/** Implementation of initial load messages for a time series topic. */
@NotThreadSafe
@MultiplexerOnly
final class TimeSeriesTopicLoadMessages implements TopicLoadMessages {

  /**
   * The threshold to determine if the entire range of a time series
   * event history can be converted to initial load messages in a timely manner
   * for publishing in the processing thread.
   */
  private static final int LARGE_EVENT_RANGE_THRESHOLD =
      getIntegerSystemProperty(
          "diffusion.timeseries.large_event_range",
          100);

  /** Whether we're configured to just publish values. */
  private final boolean publishValuesOnly;

  /** Lazily generated initial load messages for the subscription range. */
  private Supplier<List<TopicMessageSource>> lazySubscriptionRangeMessages;

  /** Lazily generated initial load messages for the entire range. */
  private Supplier<List<TopicMessageSource>> lazyEntireRangeMessages;

  /** Lazily generated message for the latest value. */
  private Supplier<TopicMessageSource> lazyValueMessage;

  /**
   * Constructor.
   *
   * @param publishValuesOnly whether we're configured to just publish values.
   * @param view the time series view.
   * @param subscriptionRange the subscription range.
   * @param mt the multiplexer topic.
   * @param value the topic value.
   */
  /* package */ TimeSeriesTopicLoadMessages(
      boolean publishValuesOnly,
      TimeSeriesQueryable view,
      RangeQueryParameters subscriptionRange,
      MessageMultiplexerTopic mt,
      IBytes value) {

    this.publishValuesOnly = publishValuesOnly;

    // Builds the subscription-range messages on first use, then replaces itself with a supplier of
    // that same list. The view is queried only once, so events added to the series later are not
    // reflected in the cached list.
    lazySubscriptionRangeMessages = () -> {
      List<TopicMessageSource> messages =
          messagesFor(
              mt,
              upTo(value, view.query(subscriptionRange).getEvents()));

      // After this, every later call returns the cached list without querying the view again.
      lazySubscriptionRangeMessages = () -> messages;

      return messages;
    };

    // Unlike the subscription range, this supplier only caches its result when the range is small
    // enough.
    lazyEntireRangeMessages = () -> {
      List<Event<IBytes>> events =
          upTo(
              value,
              view
                  .query(RangeQueryParameters.ENTIRE_RANGE)
                  .getEvents());

      // large ranges only get value messages and are not cached
      if (events.size() > LARGE_EVENT_RANGE_THRESHOLD) {
        // More than LARGE_EVENT_RANGE_THRESHOLD events (default 100, set by the system property)
        // gives one value message per event, even when deltas are enabled. The supplier is not
        // replaced, so each call queries and converts the whole range again.
        return valueMessages(mt, events);
      }

      List<TopicMessageSource> messages = messagesFor(mt, events);

      lazyEntireRangeMessages = () -> messages;

      return messages;
    };

    // The latest value message is created once and then reused for the life of this object.
    lazyValueMessage = () -> {
      TopicMessageSource m =
          createValueMessageSource(
              mt,
              value);
      lazyValueMessage = () -> m;
      return m;
    };
  }

  /**
   * The events up to the latest event, in sequence order, ending with the latest (the topic value
   * that later deltas apply to), which a query gives elsewhere or leaves out where it is an edit:
   * a later event, stored before these messages are made, is sent with its own update.
   *
   * @param value the latest event.
   * @param events the events.
   * @return the events up to the latest.
   */
  private static List<Event<IBytes>> upTo(IBytes value, List<Event<IBytes>> events) {
    Event<IBytes> latest = IBYTES_EVENT_DATA_TYPE.readValue(value);
    List<Event<IBytes>> result = events.stream()
        .filter(e -> e.sequence() < latest.sequence())
        .sorted(comparingLong(Event::sequence))
        .collect(toList());
    if (!events.isEmpty()) {
      result.add(latest);
    }
    return result;
  }

  /**
   * Generate the messages for the given list of events. The messages
   * should not be generated for very large lists or the processing thread may
   * block.
   *
   * @param mt the multiplexer topic.
   * @param events the events.
   * @return the messages.
   */
  private List<TopicMessageSource> messagesFor(
      MessageMultiplexerTopic mt,
      List<Event<IBytes>> events) {

    // With publishValuesOnly, each event becomes its own value message. An empty event list gives
    // an empty list here, not the latest value.
    if (publishValuesOnly) {
      return valueMessages(mt, events);
    }

    // With deltas enabled, an empty range still yields one message: the latest topic value.
    if (events.isEmpty()) {
      return singletonList(latestValue());
    }

    return valueAndDeltaMessages(mt, events);
  }

  /**
   * Converts the given list of events into messages of individual event values.
   *
   * @param mt the multiplexer topic.
   * @param events the events.
   * @return the messages.
   */
  private static List<TopicMessageSource> valueMessages(
      MessageMultiplexerTopic mt,
      List<Event<IBytes>> events) {

    return events
        .stream()
        .map(v -> newEventValueMessage(mt, v))
        .collect(toList());
  }

  /**
   * Converts the given list of events into messages with one value and all
   * subsequent messages are deltas. Where no delta is produced, a value
   * message for the newer event is added instead.
   *
   * @param mt the multiplexer topic.
   * @param events the events.
   * @return the messages.
   */
  private static List<TopicMessageSource> valueAndDeltaMessages(
      MessageMultiplexerTopic mt,
      List<Event<IBytes>> events) {

    List<TopicMessageSource> result =
        new ArrayList<>(events.size());

    // The first event is always sent as a full value, so later deltas have a base to apply to.
    // This is why events must be non-empty here.
    result.add(
        newEventValueMessage(
            mt,
            events.get(0)));

    // The reduce is used only to walk adjacent pairs; its final result is discarded. For events
    // e1, e2, e3 the messages are value(e1), then for (e1,e2) and (e2,e3) a delta or a value of
    // the newer event.
    events
        .stream()
        .reduce(
            (oldEvent, newEvent) -> {
              // The first callback adds nothing, so in that outcome the newer event gets no
              // message. A delta result adds a delta message. The last callback adds a full value
              // message for newEvent.
              diff(
                  IBYTES_EVENT_DATA_TYPE.binaryDeltaType(),
                  mt.getPath(),
                  oldEvent,
                  newEvent,
                  () -> {
                  },
                  deltaBytes ->
                      result.add(
                          createDeltaMessageSource(
                              mt,
                              deltaBytes)),
                  () ->
                      result.add(
                          newEventValueMessage(
                              mt,
                              newEvent)));

              // Returning newEvent makes it the old side of the next pair.
              return newEvent;
            });

    return result;
  }

  @Override
  public void forEach(Scope scope, Consumer<? super TopicMessageSource> consumer) {
    if (scope == SUBSCRIPTION_MESSAGES) {
      // Note: This might generate a large number of messages directly in
      // the processing thread.
      lazySubscriptionRangeMessages.get().forEach(consumer);
    }
    else if (scope == LATEST_VALUE_MESSAGE) {
      consumer.accept(latestValue());
    }
    else {
      // With assertions disabled, any other scope is handled as ALL_MESSAGES.
      assert scope == ALL_MESSAGES : scope;

      lazyEntireRangeMessages.get().forEach(consumer);
    }
  }

  @Override
  public TopicMessageSource latestValue() {
    return lazyValueMessage.get();
  }

  /**
   * Encodes the whole event with the time series event data type, not just its value.
   */
  private static TopicMessageSource newEventValueMessage(
      MessageMultiplexerTopic mt,
      Event<IBytes> value) {

    return createValueMessageSource(
        mt,
        toIBytes(IBYTES_EVENT_DATA_TYPE.toBytes(value)));
  }
}
