/*
 * Builds updaters that share one dispatcher, which sends each update as a command on the topic
 * source update service. The dispatcher checks the session before sending. Its callback turns the
 * server's response, or a failure to get one, into the success or error outcome the updater
 * reports.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;
import com.dortaria.diffusion.command.services.definition.StandardServices;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateRequest;
import com.dortaria.diffusion.sources.update.TopicSourceUpdateResponse;

/**
 * Creates {@link TopicSourceUpdater} instances.
 */
public class TopicSourceUpdaterFactory {

  private final ServiceReference<TopicSourceUpdateRequest, TopicSourceUpdateResponse> updateService;
  private final TopicSourceUpdater.Dispatcher dispatcher;

  /**
   * Constructor.
   *
   * @param session the control session
   */
  public TopicSourceUpdaterFactory(final InternalSession session) {
    // Obtained once here and reused for every update from every updater this factory creates.
    updateService = session.getServiceLocator().obtainService(StandardServices.TOPIC_SOURCE_UPDATE);

    this.dispatcher = new TopicSourceUpdater.Dispatcher() {
      @Override
      public <C> void update(ConversationId cid, String topic, Content content, UpdateOptions options,
          TopicSourceUpdater.Dispatcher.Callback callback) {
        // Checked on every send rather than when the updater is made, so an updater created while
        // the session was open is still stopped after it closes.
        session.checkNotClosed();
        updateService.sendCommand(
            new TopicSourceUpdateRequest(cid, topic, content, options),
            new DispatcherCallback(callback));
      }
    };
  }

  public TopicSourceUpdater create(ConversationId cid) {
    // Only the conversation id differs between updaters; the dispatcher is shared.
    return new TopicSourceUpdater(cid, dispatcher);
  }

  static class DispatcherCallback implements ReferenceCallback<TopicSourceUpdateResponse> {

    private final TopicSourceUpdater.Dispatcher.Callback callback;

    public DispatcherCallback(TopicSourceUpdater.Dispatcher.Callback callback) {
      this.callback = callback;
    }

    @Override
    public void onResponse(TopicSourceUpdateResponse response) {
      // An error response carries its own update error, passed on unchanged.
      if (response.isError()) {
        callback.onError(response.getUpdateError());
      }
      else {
        callback.onSuccess();
      }
    }

    @Override
    public void onFailure() {
      // No response arrived, so the outcome is reported as SEND_FAILURE rather than left
      // unanswered.
      callback.onError(TopicUpdateControl.TopicSource.Updater.UpdateError.SEND_FAILURE);
    }
  }
}
