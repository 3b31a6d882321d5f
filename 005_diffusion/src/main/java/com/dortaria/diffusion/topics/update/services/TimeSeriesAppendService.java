/*
 * Appends an event to a time series topic on behalf of an authenticated session. onRequest
 * resolves the topic from the request's path and hands the path, topic, data type and value to
 * append. append checks UPDATE_TOPIC permission unless the session is authorised on the topic
 * itself. It then rejects a missing topic or one that is not a time series. Finally it binds the
 * callback to the append performed by the topic services, passing the session's principal.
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
import com.dortaria.diffusion.timeseries.update.TimeSeriesAppendRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for appending events to time series topics.
 */
@Immutable
public final class TimeSeriesAppendService implements CommandService<TimeSeriesAppendRequest,
    TimeSeries.EventMetadata, AuthenticatedPrincipal> {
  /**
   * Resolves request paths; a path naming no topic yields null, which append handles.
   */
  private final TopicTree topics;

  private final TopicServices topicServices;

  /**
   * The permission set demanded of sessions that the topic itself does not authorise.
   */
  private static final ImmutableEnumSet UPDATE_TOPIC_PERMISSIONS =
      ImmutableEnumSet.of(PathPermission.UPDATE_TOPIC);

  /**
   * Create a new {@link TimeSeriesAppendService}.
   *
   * @param tree the {@link TopicTree}
   * @param topicServices {@link TopicServices}
   */
  public TimeSeriesAppendService(TopicTree tree, TopicServices topicServices) {
    topics = tree;
    this.topicServices = topicServices;
  }

  @Override
  public void onRequest(
      AuthenticatedPrincipal authenticated,
      TimeSeriesAppendRequest request,
      ServiceCallback<TimeSeries.EventMetadata> response) {
    final String topicPath = request.getTopicPath();
    // May be null; the same lookup feeds both the ownership test and the missing-topic reply.
    final Topic topic = topics.findTopic(topicPath);
    final DataType<?> dataType = request.getDataType();
    final IBytes value = request.getValue();
    append(authenticated, topicPath, topic, dataType, value, response);
  }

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
      ServiceCallback<TimeSeries.EventMetadata> response) {

    // The permission check comes before the null check. Because isTopicOwner is false for a null
    // topic, a request for a missing topic always goes through AccessControl.check first.
    if (!isTopicOwner(topic, session)) {
      AccessControl.check(UPDATE_TOPIC_PERMISSIONS, topicPath);
    }

    if (topic == null) {
      response.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
      return;
    }

    // An existing topic of another type fails with INCOMPATIBLE_UPDATE, and the message names that
    // type and the path.
    if (!(topic instanceof TimeSeriesTopic)) {
      response.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
      return;
    }

    // The callback is bound to the result of the topic services' append. The session's principal
    // is passed as the appending principal.
    response.bind(
        topicServices.append(
            (TimeSeriesTopic) topic,
            session.getPrincipal(),
            dataType,
            value));
  }

  /**
   * True only for an existing topic that authorises this session, so a null topic never counts as
   * owned.
   */
  private static boolean isTopicOwner(Topic topic, AuthenticatedPrincipal session) {
    return topic != null && topic.isPrincipalAuthorised(session);
  }
}
