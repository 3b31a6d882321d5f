/*
 * Checks content updates from a topic source and forwards them to the server, tagged with the
 * source's conversation id. All four update forms end in the five-argument one. Missing options
 * become an empty default, and a plain UpdateCallback rides as the context of a shared adapter
 * that later calls it back. Once the state handler closes the updater on standby or close, every
 * update throws.
 */
package com.dortaria.diffusion.client.internal.services.topics.sources;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.features.control.topics.TopicUpdateControl;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.types.UpdateOptions;
import com.dortaria.diffusion.conversation.ConversationId;
import com.dortaria.diffusion.types.UpdateOptionsImpl;

/**
 * Takes content updates and dispatches them to the Diffusion service.
 */
public class TopicSourceUpdater implements TopicUpdateControl.TopicSource.Updater {

  /**
   * Built from an empty builder, so it carries only the builder's defaults.
   */
  private static final UpdateOptions DEFAULT_OPTIONS =
      new UpdateOptionsImpl.Builder().build();

  /**
   * Stateless, so one instance serves all updaters; the callback it invokes travels as the
   * context.
   */
  private static final UpdateContextCallback<UpdateCallback> CALLBACK_ADAPTER =
      new ContextCallbackAdapter();

  private final Dispatcher delegate;
  private final ConversationId cid;
  /**
   * Volatile so a close from the state handler's thread is seen by updates made on other threads.
   */
  private volatile boolean closed = false;

  /**
   * Constructor.
   *
   * @param cid the {@link ConversationId} that the source is registered on
   * @param dispatcher the object responsible for updating the server
   */
  public TopicSourceUpdater(ConversationId cid, Dispatcher dispatcher) {
    this.cid = cid;
    this.delegate = dispatcher;
  }

  @Override
  public void update(String topicPath, Content content, UpdateOptions options, UpdateCallback callback)
      throws IllegalArgumentException, SessionClosedException {
    update(topicPath, content, options, callback, CALLBACK_ADAPTER);
  }

  @Override
  public void update(String topicPath, Content content, UpdateCallback callback)
      throws IllegalArgumentException, SessionClosedException {
    update(topicPath, content, DEFAULT_OPTIONS, callback, CALLBACK_ADAPTER);
  }

  @Override
  public <C> void update(String topicPath, Content content, C context, UpdateContextCallback<C> callback)
      throws IllegalArgumentException, SessionClosedException {
    update(topicPath, content, DEFAULT_OPTIONS, context, callback);
  }

  @Override
  public <C> void update(
      final String topicPath,
      Content content,
      UpdateOptions options,
      final C context,
      final UpdateContextCallback<C> callback)
          throws IllegalArgumentException, SessionClosedException {
    // Checked first, so a closed updater reports that even when arguments are also null.
    if (closed) {
      throw new IllegalStateException("Updater is closed");
    }

    if (topicPath == null) {
      throw new IllegalArgumentException("Null topic path");
    }

    if (content == null) {
      throw new IllegalArgumentException("Null content");
    }

    if (options == null) {
      throw new IllegalArgumentException("Null update options");
    }

    if (callback == null) {
      throw new IllegalArgumentException("Null update callback");
    }


    // Topic path and context are captured so the server's outcome is reported with the values this
    // call was given.
    delegate.update(cid, topicPath, content, options, new Dispatcher.Callback() {

      @Override
      public void onSuccess() {
        callback.onSuccess(topicPath, context);
      }

      @Override
      public void onError(UpdateError error) {
        callback.onError(topicPath, error, context);
      }
    });
  }

  /**
   * Package-private, so only code in this package can stop the updater; nothing reopens it.
   */
  void close() {
    closed = true;
  }

  private static class ContextCallbackAdapter implements UpdateContextCallback<UpdateCallback> {

    @Override
    public void onSuccess(String topicPath, UpdateCallback context) {
      context.onSuccess(topicPath);
    }

    @Override
    public void onError(String topicPath, UpdateError error, UpdateCallback context) {
      context.onError(topicPath, error);
    }
  }

  /**
   * Keeps the updater apart from how updates are sent; the factory's dispatcher sends each one as
   * a command.
   */
  interface Dispatcher {

    <C> void update(ConversationId cid, String topicPath, Content content, UpdateOptions options, Callback callback);

    interface Callback {

      void onSuccess();

      void onError(UpdateError error);
    }
  }
}
