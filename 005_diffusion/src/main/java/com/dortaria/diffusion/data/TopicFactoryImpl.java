/*
 * Builds topic objects from a topic specification by choosing an implementation class from the
 * topic type. Every path first interns the specification through the specification factory, which
 * turns an IllegalArgumentException into a TopicAddSpecificationException. Time series topics also
 * get their storage and subscription range from the specification, read with the range parser.
 * Reference topics first resolve the topic whose values they use. They then get either a derived
 * implementation that keeps its own value or a plain one that shares the values of that topic.
 */
package com.dortaria.diffusion.data;

import static com.dortaria.diffusion.client.topics.details.TopicType.TIME_SERIES;
import static com.dortaria.diffusion.data.TimeSeriesTopicImpl.getSubscriptionRange;
import static com.dortaria.diffusion.data.TimeSeriesTopicImpl.getTimeSeriesStorage;

import com.dortaria.diffusion.api.internal.topic.TopicAddSpecificationException;
import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.api.internal.topic.TopicRemovalMonitor;
import com.dortaria.diffusion.api.internal.topic.TopicState;
import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.topics.details.TopicSpecification;
import com.dortaria.diffusion.client.topics.details.TopicType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeseries.dsl.TimeSeriesRangeParser;
import com.dortaria.diffusion.topics.details.InternalTopicSpecification;
import com.dortaria.diffusion.topics.details.InternalTopicSpecificationFactory;
import com.dortaria.diffusion.topics.views.DerivedReferenceTopic;
import com.dortaria.diffusion.topics.views.ReferenceSource;
import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Map;
import java.util.Objects;

public final class TopicFactoryImpl implements TopicFactory {

  /**
   * Used only for time series specifications, to read the storage and the subscription range from
   * the specification's properties.
   */
  private final TimeSeriesRangeParser timeSeriesRangeParser;

  private final TopicContext topicContext;

  /**
   * Every topic built here holds the specification returned by this factory's intern method, not
   * the specification that was passed in.
   */
  private final InternalTopicSpecificationFactory topicSpecificationFactory;

  public TopicFactoryImpl(
      TopicContext topicContext,
      TimeSeriesRangeParser timeSeriesRangeParser,
      InternalTopicSpecificationFactory topicSpecificationFactory) {
    this.topicContext = topicContext;
    this.timeSeriesRangeParser = timeSeriesRangeParser;
    this.topicSpecificationFactory = topicSpecificationFactory;
  }

  @Override
  public UniversalTopic newTopic(
      int topicId,
      String path,
      TopicState initialState,
      boolean isReplicated,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor) throws TopicAddSpecificationException {

    TopicType topicType = specification.getType();

    // Each case returns, so a type not listed in either group leaves the switch and reaches the
    // exception below.
    switch (topicType) {
    case BINARY:
    case DOUBLE:
    case INT64:
    case JSON:
    case RECORD_V2:
    case STRING:
      return
          new UniversalTopicImpl<>(
              path,
              topicContext,
              topicId,
              initialState,
              isReplicated,
              intern(specification),
              topicRemovalMonitor);

    case TIME_SERIES:
      return
          new TimeSeriesTopicImpl(
              path,
              topicContext,
              topicId,
              initialState,
              isReplicated,
              internTimeSeriesSpecification(specification),
              getTimeSeriesStorage(specification, timeSeriesRangeParser),
              getSubscriptionRange(specification, timeSeriesRangeParser),
              topicRemovalMonitor);

    }

    // For an unlisted type the message reads as that type's name followed by " : unsupported topic
    // type".
    throw new TopicAddSpecificationException(topicType + " : unsupported topic type");
  }

  @Override
  public UniversalTopic newTopicWithUnpublishedValue(
      int topicId,
      String path,
      TopicState initialState,
      boolean isReplicated,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor,
      IBytes initialValue) throws TopicAddSpecificationException {

    TopicType topicType = specification.getType();

    // The cases are grouped as in newTopic; the only difference is that initialValue is passed as
    // the last constructor argument, so the topic starts with that value unpublished.
    switch (topicType) {
    case BINARY:
    case DOUBLE:
    case INT64:
    case JSON:
    case RECORD_V2:
    case STRING:
      return
          new UniversalTopicImpl<>(
              path,
              topicContext,
              topicId,
              initialState,
              isReplicated,
              intern(specification),
              topicRemovalMonitor,
              initialValue);

    case TIME_SERIES:
      return
          new TimeSeriesTopicImpl(
              path,
              topicContext,
              topicId,
              initialState,
              isReplicated,
              internTimeSeriesSpecification(specification),
              getTimeSeriesStorage(specification, timeSeriesRangeParser),
              getSubscriptionRange(specification, timeSeriesRangeParser),
              topicRemovalMonitor,
              initialValue);

    }

    throw new TopicAddSpecificationException(topicType + " : unsupported topic type");
  }

  @Override
  public ReferenceTopic newReferenceTopic(
      int id,
      String path,
      ReferenceSource matchedTopic,
      TopicState initialState,
      TopicSpecification specification,
      TopicViewModel topicView) throws TopicAddSpecificationException {

    // Resolving first means a reference to a plain reference topic uses that topic's value topic
    // directly. For example, a reference to plain reference B, whose value topic is source S,
    // treats S as its value topic.
    ReferenceSource valueTopic =
        resolveValueTopic(matchedTopic);

    // Unlike the non-time-series branch, throttling is not checked here. When none of the
    // conditions hold, control falls through to the plain ReferenceTopicImpl below.
    if (specification.getType() == TIME_SERIES) {
      // a reference time series topic that does not directly depend on a remote
      // source topic and has a compatible specification can use the values of
      // its value topic
      if (valueTopic instanceof RemoteTopic ||
          topicView.needsIndependentValue() ||
          needsIndependentValue(
              valueTopic.getTopicSpecification(),
              specification)) {
        // the reference topic needs its own, independent value
        return new DerivedTimeSeriesReferenceTopicImpl(
            path,
            topicContext,
            id,
            initialState,
            internTimeSeriesSpecification(specification),
            matchedTopic,
            valueTopic,
            topicView,
            getTimeSeriesStorage(specification, timeSeriesRangeParser),
            getSubscriptionRange(specification, timeSeriesRangeParser));
      }
    }
    else {
      // a reference topic that does not directly depend on a remote source
      // topic and doesn't have any throttling can have values that exactly
      // match its value topic's values
      if (valueTopic instanceof RemoteTopic ||
          topicView.getThrottling().isPresent() ||
          topicView.needsIndependentValue() ||
          needsIndependentValue(
              valueTopic.getTopicSpecification(),
              specification)) {
        // the reference topic may need to apply some transformations to its
        // value topic's values
        return new DerivedReferenceTopicImpl<>(
            path,
            topicContext,
            id,
            initialState,
            intern(specification),
            matchedTopic,
            valueTopic,
            topicView);
      }
    }

    // Reached only when the value topic is not remote, the view needs no independent value, and
    // the four compared properties match; for non-time-series topics there must also be no
    // throttling.
    return new ReferenceTopicImpl(
        path,
        topicContext,
        id,
        initialState,
        intern(specification),
        valueTopic,
        matchedTopic,
        topicView);

  }

  /**
   * The DerivedReferenceTopic and RemoteTopic check comes before the ReferenceTopic check, so
   * those topics are returned as they are rather than replaced by their value topic.
   */
  private static ReferenceSource resolveValueTopic(ReferenceSource topic) {
    if (topic instanceof DerivedReferenceTopic || topic instanceof RemoteTopic) {
      return topic;
    }
    else if (topic instanceof ReferenceTopic) {
      return ((ReferenceTopic) topic).getValueTopic();
    }
    else if (topic instanceof SourceTopic) {
      return topic;
    }
    else {
      // Anything that is not a derived reference, remote, reference or source topic is rejected
      // with IllegalArgumentException, which is not converted to TopicAddSpecificationException.
      throw new IllegalArgumentException(
          "The topic " + topic + " can't be the value topic for a reference topic");
    }
  }

  /**
   * Returns true when any of four properties differs between the two specifications.
   * Objects.equals treats a property missing on both sides as equal. A property set on one side
   * and missing on the other counts as different, even if the set value might match a default. For
   * example, source PUBLISH_VALUES_ONLY "true" and reference without it gives true.
   */
  private static boolean needsIndependentValue(
      TopicSpecification source,
      TopicSpecification reference) {

    Map<String, String> sourceProperties =
        source.getProperties();

    Map<String, String> referenceProperties =
        reference.getProperties();

    return !Objects.equals(
        sourceProperties.get("DONT_RETAIN_VALUE"),
        referenceProperties.get("DONT_RETAIN_VALUE")) ||
        !Objects.equals(
            sourceProperties.get("PUBLISH_VALUES_ONLY"),
            referenceProperties.get("PUBLISH_VALUES_ONLY")) ||
        !Objects.equals(
            sourceProperties.get("TIME_SERIES_RETAINED_RANGE"),
            referenceProperties.get("TIME_SERIES_RETAINED_RANGE")) ||//NOSONAR
        !Objects.equals(
            sourceProperties.get("TIME_SERIES_SUBSCRIPTION_RANGE"), //NOSONAR
            referenceProperties.get("TIME_SERIES_SUBSCRIPTION_RANGE"));
  }

  @Override
  public RemoteTopic newRemoteTopic(
      int id,
      String path,
      TopicSpecification specification,
      TopicRemovalMonitor topicRemovalMonitor,
      RemoteServerContext remoteServerContext) throws TopicAddSpecificationException {

    // A remote time series topic gets time series storage but, unlike the other time series
    // constructors here, no subscription range and no topic context.
    if (specification.getType() == TIME_SERIES) {
      return new RemoteTimeSeriesTopicImpl(
          path,
          id,
          internTimeSeriesSpecification(specification),
          getTimeSeriesStorage(specification, timeSeriesRangeParser),
          topicRemovalMonitor,
          remoteServerContext);
    }
    else {
      return new RemoteTopicImpl<>(
          path,
          id,
          intern(specification),
          topicRemovalMonitor,
          remoteServerContext);
    }
  }

  private InternalTopicSpecification<?> intern(TopicSpecification specification)
      throws TopicAddSpecificationException {

    // Only IllegalArgumentException is converted; the new exception keeps the original message but
    // not the original exception as its cause.
    try {
      return topicSpecificationFactory.intern(specification);
    }
    catch (IllegalArgumentException e) {
      throw new TopicAddSpecificationException(e.getMessage());
    }
  }

  @SuppressWarnings("unchecked")
  private InternalTopicSpecification<TimeSeries.Event<IBytes>>
  internTimeSeriesSpecification(TopicSpecification specification)
      throws TopicAddSpecificationException {

    // The unchecked cast assumes that interning a time series specification yields a specification
    // whose value type is Event<IBytes>. Every call in this class comes from a branch already
    // limited to TIME_SERIES.
    return (InternalTopicSpecification<TimeSeries.Event<IBytes>>)
        intern(specification);
  }
}
