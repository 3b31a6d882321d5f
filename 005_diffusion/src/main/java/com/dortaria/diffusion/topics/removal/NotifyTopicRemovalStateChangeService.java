/*
 * Handles a topic removal state change event sent by another server. Only a remote server client
 * may send it. If the event's topic id resolves in the local topic tree, a read permission check
 * runs and the event's satisfied flag is then recorded on that client for the topic. Ids with no
 * topic are ignored but still acknowledged.
 */
package com.dortaria.diffusion.topics.removal;

import com.dortaria.diffusion.client.types.PathPermission;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.removals.TopicRemovalStateChangeEvent;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.PathPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessDeniedException;
import com.dortaria.diffusion.topics.Topic;
import com.dortaria.diffusion.topics.TopicTree;

import net.jcip.annotations.Immutable;

/**
 * Service to notify change in topic removal state.
 *
 */
@Immutable
public final class NotifyTopicRemovalStateChangeService
    implements CommandService<TopicRemovalStateChangeEvent, Void, InternalClient> {

  /**
   * The topic tree.
   */
  private final TopicTree theTopicTree;

  /**
   * Shared, fixed permission set holding only READ_TOPIC, reused for every access check.
   */
  private static final ImmutableEnumSet topicReadPermissions = ImmutableEnumSet.of(PathPermission.READ_TOPIC);

  /**
   * Constructor.
   *
   * @param topicTree
   *          the topic tree
   */
  public NotifyTopicRemovalStateChangeService(TopicTree topicTree) {
    theTopicTree = topicTree;
  }

  @Override
  public void onRequest(
      InternalClient client,
      TopicRemovalStateChangeEvent event,
      ServiceCallback<Void> callback) {
    // Any other kind of client is refused with AccessDeniedException and gets no response through
    // the callback.
    if (client.isRemoteServerClient()) {
      Topic topic = theTopicTree.getTopicById(event.getTopicId());
      // An id with no topic in the tree skips the state update but still reaches the null response
      // below.
      if (topic != null) {

        // Always requires read permissions.
        topic = checkAccess(topic);

        client.setRemoteTopicRemovalState(
            topic,
            event.isSatisfied());
      }

      callback.respond(null);
    } else {
      throw new AccessDeniedException();
    }
  }

  @Override
  public String toString() {
    return getClass().getSimpleName();
  }

  /**
   * The topic is returned unchanged so the caller can pass it through the check inline.
   */
  private static Topic checkAccess(@PathPermissions(PathPermission.READ_TOPIC) Topic topic) {
    AccessControl.check(topicReadPermissions, topic);
    return topic;
  }
}
