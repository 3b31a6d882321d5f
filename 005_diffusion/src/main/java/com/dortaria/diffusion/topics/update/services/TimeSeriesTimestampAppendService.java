/*
 * Appends an event carrying a caller-supplied timestamp to a time series topic. onRequest resolves
 * the topic from the request path and passes it, with the data type, value and timestamp, to
 * append. append requires UPDATE_TOPIC on the path unless the session is authorised on the topic.
 * It then rejects a missing topic or one that is not a time series. Only after that is the
 * callback bound to the topic services' append, which receives the session's principal and the
 * timestamp.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.datatype.DataType;
import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.timeseries.update.TimeSeriesTimestampAppendRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for appending events with an explicit timestamp to
 * time series topics.
 */
@Immutable
public final class TimeSeriesTimestampAppendService implements CommandService<TimeSeriesTimestampAppendRequest,
    TimeSeries.EventMetadata, AuthenticatedPrincipal> {
  /**
   * Resolves request paths to topics; an unknown path gives null.
   */
  private final TopicTree topics;

  private final TopicServices topicServices;

  /**
   * Demanded only of sessions that the topic itself does not authorise.
   */
  private static final ImmutableEnumSet UPDATE_TOPIC_PERMISSIONS =
      ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

  /**
   * Create a new {@link TimeSeriesTimestampAppendService}.
   *
   * @param tree the {@link TopicTree}
   * @param topicServices {@link TopicServices}
   */
  public TimeSeriesTimestampAppendService(TopicTree tree, TopicServices topicServices) {
    topics = tree;
    this.topicServices = topicServices;
  }

  @Override
  public void onRequest(
      AuthenticatedPrincipal authenticated,
      TimeSeriesTimestampAppendRequest request,
      ServiceCallback<TimeSeries.EventMetadata> response) {
    final String topicPath = request.getTopicPath();
    final Topic topic = topics.findTopic(topicPath);
    final DataType<?> dataType = request.getDataType();
    final IBytes value = request.getValue();
    // Taken from the request as given; no range or ordering of the timestamp is checked here.
    final long timestamp = request.getTimestamp();
    append(authenticated, topicPath, topic, dataType, value, timestamp, response);
  }

  /**
   * The parameter annotation below states the same rule that the method's first statement applies:
   * UPDATE_TOPIC is needed unless isTopicOwner holds.
   */
  @SuppressWarnings("unchecked")
  private void append(
      AuthenticatedPrincipal session,
      @PathPermissions(
          value = PathPermission.UPDATE_TOPIC,
          unless = "isTopicOwner(topic, session)"
      )
          String topicPath,
      Topic topic,
      DataType<?> dataType,
      IBytes value,
      long timestamp,
      ServiceCallback<TimeSeries.EventMetadata> response) {

    // isTopicOwner is false for a null topic, so a missing topic always reaches the permission
    // check before any MISSING_TOPIC reply.
    if (!isTopicOwner(topic, session)) {
      AccessControl.check(UPDATE_TOPIC_PERMISSIONS, topicPath);
    }

    if (topic == null) {
      response.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
      return;
    }

    // An existing topic of another type fails with INCOMPATIBLE_UPDATE, and the message names its
    // type and path.
    if (!(topic instanceof TimeSeriesTopic)) {
      response.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
      return;
    }

    // The timestamp goes to the append overload that takes one; the plain append service calls the
    // overload without it.
    response.bind(
        topicServices.append(
            (TimeSeriesTopic) topic,
            session.getPrincipal(),
            dataType,
            value,
            timestamp));
  }

  /**
   * True only when the topic exists and authorises the session, so a null topic is never owned.
   */
  private static boolean isTopicOwner(Topic topic, AuthenticatedPrincipal session) {
    return topic != null && topic.isPrincipalAuthorised(session);
  }
}
