package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.content.Content;
import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;
import com.dortaria.diffusion.client.topics.TopicSelector;
import com.dortaria.diffusion.client.topics.details.TopicDetails;
import com.dortaria.diffusion.client.types.ByteEncodedEnum;
import com.dortaria.diffusion.client.types.UpdateContext;

import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subscribe to, fetch and receive updates from topics.
 *
 */
public interface Topics extends Feature {

  /**
   * Any updates on topic matching the selector will be notified to the specified
   * {@link Listener} as well as any other listeners added for the same topic.
   *
   * @param topicSelector
   * @param listener that will be notified of any updates
   */
  void addListener(TopicSelector topicSelector, Listener listener)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Any updates on topic matching the topic path will be notified to the
   * specified {@link Listener} as well as any other listeners added for the
   * same topic.
   *
   * @param topicPath
   * @param listener that will be notified of any updates
   */
  void addListener(String topicPath, Listener listener)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Remove a listener. It will not be notified of any updates on topics it
   * previously matched.
   *
   * @param listener that will be removed
   */
  void removeListener(Listener listener)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Specify the {@link Listener} to be notified of updates on any topic
   * for which there is no explicitly registered {@link Listener}.
   *
   * @param listener that will be fed notifications of any updates for
   * topics that do not have an explicitly registered listener.
   */
  void setFallbackListener(Listener listener)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Subscribes to topics using a selector.
   *
   * @param topicSelector to subscribe to
   * @param callback Notified of completion
   */
  void subscribe(TopicSelector topicSelector, CompletionCallback callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Subscribes to a topic using it's topic path.
   *
   * @param topicPath to subscribe
   * @param callback Notified of completion
   */
  void subscribe(String topicPath, CompletionCallback callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Subscribes to topics using a selector.
   *
   * @param topicSelector to subscribe to
   * @param context to feed to callback
   * @param callback Notified of completion
   */
  <C> void subscribe(TopicSelector topicSelector, C context, CompletionContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Subscribes to a topic using it's topic path.
   *
   * @param topicPath to subscribe
   * @param context to feed to callback
   * @param callback Notified of completion
   */
  <C> void subscribe(String topicPath, C context, CompletionContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Unsubscribes from a topic selector.
   *
   * @param topicSelector
   * @param callback Notified of completion
   */
  void unsubscribe(TopicSelector topicSelector, CompletionCallback callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Unsubscribes from a topic using it's topic path.
   *
   * @param topicPath
   * @param callback Notified of completion
   */
  void unsubscribe(String topicPath, CompletionCallback callback)
      throws SessionClosedException, IllegalArgumentException;


  /**
   * Unsubscribes from a topic selector.
   *
   * @param topicSelector
   * @param context to feed to callback
   * @param callback Notified of completion
   */
  <C> void unsubscribe(TopicSelector topicSelector, C context, CompletionContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * Unsubscribes from a topic using it's topic path.
   *
   * @param topicPath
   * @param context to feed to callback
   * @param callback Notified of completion
   */
  <C> void unsubscribe(String topicPath, C context, CompletionContextCallback<C> callback)
      throws SessionClosedException, IllegalArgumentException;

  /**
   * <p>
   * Fetches the latest value from the selected topics.
   * </p>
   *
   * @param topicSelector the selector for the topic to fetch the value from
   * @param stream the stream to notify of any fetch replies that match the topic
   *          selected.
   */
  void fetch(TopicSelector topicSelector, FetchStream stream)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * <p>
   * Fetches the latest value from a topic.
   * </p>
   *
   * @param topicPath the topic to fetch the value from
   * @param stream the stream to notify of any fetch replies that match the
   *          topicPath.
   */
  void fetch(String topicPath, FetchStream stream)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * <p>
   * Fetches the latest value from the selected topics.
   * </p>
   *
   * @param topicSelector the selector for the topic to fetch the value from
   * @param context the context to be fed to the stream.
   * @param stream the stream to notify of any fetch replies that match the topic
   *          selected.
   */
  <C> void fetch(TopicSelector topicSelector, C context, FetchContextStream<C> stream)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * <p>
   * Fetches the latest value from a topic.
   * </p>
   *
   * @param topicPath the topic to fetch the value from
   * @param context the context to be fed to the stream.
   * @param stream the stream to notify of any fetch replies that match the
   *          topicPath.
   */
  <C> void fetch(String topicPath, C context, FetchContextStream<C> stream)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Return all listeners that match a specific topic path.
   *
   * @param topicPath the topic path to get listeners for
   * @return All listeners that match the topic path.
   */
  Set<Listener> getListenersForTopic(String topicPath);

  /**
   * A stream that reports replies to fetch requests.
   */
  interface FetchStream extends Stream {

    /**
     * Notified of a fetch reply for a topic.
     */
    void onFetchReply(String topicPath, Content content);

    /**
     * Default fetch stream implementation. Subclass and override desired methods.
     *
     */
    abstract class Default extends Stream.Default implements FetchStream {
    }
  }

  /**
   * A stream that reports replies to fetch requests. The received callbacks receive the context
   * that was set in the initial request.
   *
   * @param <C> The context parameter
   */
  interface FetchContextStream<C> extends ContextStream<C> {
    /**
     * Notified of a fetch reply for a topic.
     *
     * @param context
     * @param topicPath
     * @param content
     */
    void onFetchReply(C context, String topicPath, Content content);

    /**
     * Default fetch stream implementation. Subclass and override desired methods.
     *
     */
    abstract class Default<C> extends ContextStream.Default<C> implements FetchContextStream<C> {
    }
  }

  /**
   * This is the notification listener for incoming updates on topics.
   */
  public interface Listener {

    /**
     * Notified whenever the local client has subscribed to one of the topic
     * paths that this listener was was registered for. Subscriptions are
     * initiated using the {@link Topics#subscribe} method.
     *
     * @param topicPath the topic path of the subscription update.
     * @param details the detailed information about the subscription.
     * @return if this callback consumed and will process updates
     */
    boolean onSubscription(String topicPath, TopicDetails details);

    /**
     * Notified whenever the local client has been unsubscribed from the topic or
     * topic selector it previously added a listener for. The reason for the
     * un-subscription is given by the {@link UnsubscribeReason} argument.
     *
     * @param topicPath the topic path of the subscription update.
     * @param reason reason for the unsubscription notification.
     * @return if this callback consumed and will process updates
     */
    boolean onUnsubscription(String topicPath, UnsubscribeReason reason);

    /**
     * Notified whenever the local client has received an update a topic
     * matching one of the topic selectors the {@link Listener} was previously
     * created for. Clients should not throw exceptions from this method.
     *
     * @param topicPath the topic path of the update.
     * @param content the content of the update.
     * @param context the context for this update.
     * @return if this callback consumed and updated
     */
    boolean onTopicUpdate(String topicPath, Content content, UpdateContext context);

    /**
     * Default listener implementation that just logs notifications.
     *
     */
    public static class Default implements Listener {

      /**
       * One static logger shared by every Default listener; the toString of this in each message
       * tells instances apart.
       */
      private static final Logger log = LoggerFactory.getLogger(Listener.Default.class);

      @Override
      public boolean onSubscription(String topicPath, TopicDetails details) {
        // Subscription notices are logged at debug, so they are hidden unless that level is
        // enabled.
        log.debug("{} - Topic {} subscribed : {}", this, topicPath, details);
        // Returns false. Under the interface contract the result says whether this callback
        // consumed and will process updates, and the default claims neither.
        return false;
      }

      @Override
      public boolean onUnsubscription(String topicPath, UnsubscribeReason reason) {
        // The reason prints through the enum's toString, which gives the constant name, such as
        // REMOVAL, not its byte code.
        log.debug("{} - Topic {} unsubscribed : {}", this, topicPath, reason);
        // Returns false for the same reason as onSubscription: the default does not consume the
        // notification.
        return false;
      }

      @Override
      public boolean onTopicUpdate(String topicPath, Content content, UpdateContext context) {
        // Updates are logged at warn, unlike the debug-level subscription notices, so updates
        // reaching this default listener show at ordinary logging levels.
        log.warn("{} - Update received for topic {} : {} {}", this, topicPath, content, context);
        // Returns false, so the update is reported as not consumed by this listener.
        return false;
      }
    }
  }

  /**
   * Callback for reporting complete for operations that subscribe/unsubscribe from topics.
   */
  interface CompletionCallback extends Callback {

    /**
     * Reports operations completed.
     */
    void onComplete();

    /**
     * Default CompletionCallback implementation that just logs.
     *
     */
    public static class Default extends Callback.Default implements CompletionCallback {
      /**
       * One static logger, named after CompletionCallback.Default, shared by all its instances.
       */
      private static final Logger log = LoggerFactory.getLogger(CompletionCallback.Default.class);

      @Override
      public void onComplete() {
        // The same message is used for subscribe and unsubscribe, so the log alone does not show
        // which operation completed.
        log.debug("{} - Completed subscribe/unsubscribe", this);
      }
    }
  }

  /**
   * Callback with context for reporting complete for operations that subscribe/unsubscribe from topics.
   *
   * @param <C> The context parameter
   */
  interface CompletionContextCallback<C> extends ContextCallback<C> {

    /**
     * Reports operations completed.
     *
     * @param context from subscribe/unsubscribe operation
     */
    void onComplete(C context);

    /**
     * Default CompletionContextCallback implementation that just logs.
     *
     * @param <C> The context parameter
     *
     */
    public static class Default<C> extends ContextCallback.Default<C>
    implements CompletionContextCallback<C> {
      /**
       * A separate logger from CompletionCallback.Default, so the context and non-context variants
       * can be filtered independently.
       */
      private static final Logger log = LoggerFactory.getLogger(CompletionContextCallback.Default.class);

      @Override
      public void onComplete(C context) {
        // The context is appended and rendered through its toString; it is the only thing that
        // tells one completed request from another in this output.
        log.debug("{} - Completed subscribe/unsubscribe, context={}", this, context);
      }
    }
  }

  /**
   * The reason a topic was unsubscribed.
   */
  enum UnsubscribeReason implements ByteEncodedEnum {

    /**
     * {@link Topics#unsubscribe(com.dortaria.diffusion.client.topics.TopicSelector, com.dortaria.diffusion.client.features.Topics.CompletionCallback)} was
     * called to unsubscribe from the topic.
     */
    REQUESTED(0x00),
    /**
     * The unsubscription was made by a control operation.
     */
    CONTROL(0x01),
    /**
     * The topic itself was removed.
     */
    REMOVAL(0x02);

    private final byte theCode;

    private UnsubscribeReason(int code) {
      // Codes run from 0x00 to 0x02 and fit in a byte unchanged. They are set explicitly, so
      // reordering constants leaves every code as it is; a new constant needs an unused code.
      theCode = (byte)code;
    }

    /**
     * Returns the assigned code.
     *
     * @return the code.
     */
    @Override
    public byte getCode() {
      // Returns the assigned code, not ordinal().
      return theCode;
    }
  }

  /**
   * Gets details for a topic.
   *
   * @param topicPath the topic to get details for
   * @param detailLevel the level of detail to query for
   * @param callback the callback to notify of new details
   */
  void getTopicDetails(String topicPath, TopicDetails.Level detailLevel, TopicDetailsCallback callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Gets details for a topic.
   *
   * @param topicPath the topic to get details for
   * @param detailLevel the level of detail to query for
   * @param context the context to feed to the callback
   * @param callback the callback to notify of new details
   */
  <C> void getTopicDetails(String topicPath, TopicDetails.Level detailLevel, C context, TopicDetailsContextCallback<C> callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * An listener which gets notified after a call to
   * {@link #getTopicDetails(String, com.dortaria.diffusion.client.topics.details.TopicDetails.Level, TopicDetailsCallback)}.
   *
   * The success/failure cases for this callback are:
   *
   * onTopicDetails if the request succeeds.
   *
   * onTopicUnknown if the topic could not be found.
   *
   */
  interface TopicDetailsCallback extends Callback {
    /**
     * Callback that is notified with the details of the requested topic.
     *
     * @param topicPath the topic path.
     * @param details the information about the topic which is dependent on the topic type.
     */
    void onTopicDetails(String topicPath, TopicDetails details);

    /**
     * The topic requested is not known.
     *
     * @param topicPath the topic path that could not be found.
     */
    void onTopicUnknown(String topicPath);

    /**
     * Default implementation that just logs the results.
     *
     */
    public static class Default extends Callback.Default implements TopicDetailsCallback {

      /**
       * One static logger, named after TopicDetailsCallback.Default, shared by all its instances.
       */
      private static final Logger log = LoggerFactory.getLogger(TopicDetailsCallback.Default.class);

      @Override
      public void onTopicDetails(String topicPath, TopicDetails details) {
        // Received details are logged at info, above the debug level of the other default
        // callbacks, so successful lookups show without enabling debug.
        log.info("{} - Topic Details received for {} : {}", this, topicPath, details);
      }

      @Override
      public void onTopicUnknown(String topicPath) {
        // A lookup that finds no topic comes here instead of onTopicDetails and is logged at warn,
        // so a bad path stands out from successful lookups.
        log.warn("{} - Topic Details requested for {} but topic not known", this, topicPath);
      }
    }
  }

  /**
   * An listener which gets notified after a call to
   * {@link #getTopicDetails(String, com.dortaria.diffusion.client.topics.details.TopicDetails.Level, Object, TopicDetailsContextCallback)}
   * with a context parameter.
   *
   *
   * @param <C> The context parameter
   *
   */
  interface TopicDetailsContextCallback<C> extends ContextCallback<C> {

    /**
     * Callback that is notified with the details of the requested topic.
     *
     * @param context the context to pass to callbacks
     * @param topicPath the topic path.
     * @param details the information about the topic which is dependent on the topic type.
     */
    void onTopicDetails(C context, String topicPath, TopicDetails details);

    /**
     * The topic requested is not known.
     *
     * @param context the context to pass to callbacks
     * @param topicPath the topic path that could not be found.
     */
    void onTopicUnknown(C context, String topicPath);

    /**
     * Default implementation that just logs the results.
     *
     */
    public static class Default<C> extends ContextCallback.Default<C>
        implements TopicDetailsContextCallback<C> {

      /**
       * A separate logger from TopicDetailsCallback.Default, so the context and non-context
       * variants can be filtered independently.
       */
      private static final Logger log = LoggerFactory.getLogger(TopicDetailsContextCallback.Default.class);

      @Override
      public void onTopicDetails(C context, String topicPath, TopicDetails details) {
        // Same info level as the non-context variant, with the context appended through its
        // toString.
        log.info("{} - Topic Details received for {} : {}, context={}", this, topicPath, details, context);
      }

      @Override
      public void onTopicUnknown(C context, String topicPath) {
        // Same warn level as the non-context variant; the context identifies which request named
        // the unknown topic.
        log.warn("{} - Topic Details requested for {} but topic not known, context={}", this, topicPath, context);
      }
    }
  }
}
