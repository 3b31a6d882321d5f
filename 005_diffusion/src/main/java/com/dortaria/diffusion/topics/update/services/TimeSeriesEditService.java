/*
 * Edits an existing event of a time series topic, first choosing an author check that matches the
 * session's rights. A session authorised on the topic, or holding UPDATE_TOPIC with
 * EDIT_TIME_SERIES_EVENTS on the path, may edit any event. A session holding UPDATE_TOPIC with
 * EDIT_OWN_TIME_SERIES_EVENTS may edit only events whose author equals its principal. Any other
 * session gets AccessDeniedException. The chosen check is passed, together with the original
 * sequence, to the topic services' edit.
 */
package com.dortaria.diffusion.topics.update.services;

import com.dortaria.diffusion.client.features.TimeSeries;
import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.ErrorReasonException;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.data.TimeSeriesTopic;
import com.dortaria.diffusion.security.authorisation.model.AuthenticatedPrincipal;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.server.security.authorisation.model.Authorisation;
import com.dortaria.diffusion.timeseries.update.TimeSeriesEditRequest;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import java.util.function.Consumer;

import net.jcip.annotations.Immutable;

/**
 * {@link CommandService} for editing events of time series topics.
 */
@Immutable
public final class TimeSeriesEditService implements CommandService<TimeSeriesEditRequest,
    TimeSeries.EventMetadata, AuthenticatedPrincipal> {
  /**
   * Both permissions are needed before events written by any author may be edited.
   */
  private static final ImmutableEnumSet<PathPermission> EDIT_ALL_EVENTS =
      ImmutableEnumSet.of(
          PathPermission.UPDATE_TOPIC,
          PathPermission.EDIT_TIME_SERIES_EVENTS);

  /**
   * Both permissions are needed to edit events, with edits then limited by the author check.
   */
  private static final ImmutableEnumSet<PathPermission> EDIT_OWN_EVENTS =
      ImmutableEnumSet.of(
          PathPermission.UPDATE_TOPIC,
          PathPermission.EDIT_OWN_TIME_SERIES_EVENTS);

  private final Authorisation authorisation;
  private final TopicTree topics;
  private final TopicServices topicServices;

  /**
   * Create a new {@link TimeSeriesEditService}.
   *
   * @param authorisation the {@link Authorisation}
   * @param tree the {@link TopicTree}
   * @param topicServices {@link TopicServices}
   */
  public TimeSeriesEditService(
      Authorisation authorisation,
      TopicTree tree,
      TopicServices topicServices) {
    this.authorisation = authorisation;
    topics = tree;
    this.topicServices = topicServices;
  }

  @Override
  public void onRequest(
      AuthenticatedPrincipal authenticated,
      TimeSeriesEditRequest request,
      ServiceCallback<TimeSeries.EventMetadata> response) {
    final String topicPath = request.getTopicPath();
    final Topic topic = topics.findTopic(topicPath);
    final String principal = authenticated.getPrincipal();

    // Handed to topicServices.edit as a consumer of event metadata; throwing from it denies the
    // edit.
    final Consumer<TimeSeries.EventMetadata> authorCheck;

    // Topic authorisation is tried first and short-circuits the path-permission lookup. For a
    // missing topic, only the path permissions can let the request through.
    if ((topic != null && topic.isPrincipalAuthorised(authenticated)) ||
        authorisation.hasPathAccess(authenticated, EDIT_ALL_EVENTS, topicPath)) {
      // Approve all edits
      authorCheck = event -> { };
    }
    else if (authorisation.hasPathAccess(authenticated, EDIT_OWN_EVENTS, topicPath)) {
      // Check event author matches session principal
      authorCheck = event -> {
        // Example: a session whose principal is "ops", holding only EDIT_OWN_EVENTS, may edit an
        // event whose author is "ops", but gets AccessDeniedException for one whose author is
        // "feed".
        if (!event.author().equals(principal)) {
          throw new AccessDeniedException();
        }
      };
    }
    else {
      // This throws before the topic's existence is checked, so a session with no rights gets
      // AccessDeniedException even for a path with no topic.
      throw new AccessDeniedException();
    }

    // Reached only by sessions that passed one of the two rights checks above.
    if (topic == null) {
      response.fail(ErrorReasonException.MISSING_TOPIC, "No such topic: " + topicPath);
      return;
    }

    if (topic instanceof TimeSeriesTopic) {
      response.bind(
          topicServices.edit(
              (TimeSeriesTopic) topic,
              principal,
              request.getDataType(),
              request.getValue(),
              request.getOriginalSequence(),
              authorCheck
          )
      );
    }
    else {
      // An existing topic that is not a time series fails with INCOMPATIBLE_UPDATE, and the
      // message names its type.
      response.fail(ErrorReasonException.INCOMPATIBLE_UPDATE, topic.getTopicType() + ": " + topicPath);
    }
  }
}
