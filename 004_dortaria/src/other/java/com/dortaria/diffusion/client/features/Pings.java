package com.dortaria.diffusion.client.features;

import com.dortaria.diffusion.client.session.Feature;
import com.dortaria.diffusion.client.session.SessionClosedException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This can be used to ping the diffusion server.
 *
 * <p>Ping the server and receive a notification with the round-trip time for the ping.
 */
public interface Pings extends Feature {

  /**
   * Send a ping to the server.
   *
   * @param callback the callback that is notified with ping information.
   */
  void pingServer(PingCallback callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Send a ping to the server.
   *
   * @param context the context to be fed to the callback.
   * @param callback the callback that is notified with ping information.
   */
  <C> void pingServer(C context, PingContextCallback<C> callback)
      throws IllegalArgumentException, SessionClosedException;

  /**
   * Ping information sent back from the server.
   */
  interface PingDetails {

    /**
     * The timestamp of the ping.
     */
    long getTimestamp();

    /**
     * The round-trip time of the ping.
     */
    long getRoundTripTime();
  }

  /**
   * A callback that receives ping information from the server back to the client.
   */
  interface PingCallback extends Callback {

    /**
     * The details about the ping that completed.
     *
     * @param pingDetails the details of the ping that completed.
     */
    void onPingResponse(PingDetails pingDetails);

    /**
     * Default implementation that just logs responses.
     *
     */
    class Default extends Callback.Default implements PingCallback {
      /**
       * One static logger, named after PingCallback.Default, shared by all its instances.
       */
      private static final Logger log = LoggerFactory.getLogger(PingCallback.Default.class);

      @Override
      public void onPingResponse(PingDetails pingDetails) {
        // Logged at debug. The details appear only through their toString, so the timestamp and
        // round-trip time show only if that method includes them.
        log.debug("{} - Ping response : {}", this, pingDetails);
      }
    }
  }

  /**
   * A callback with context that receives ping information from the server back to the client.
   *
   * @param <C> The context parameter
   */
  interface PingContextCallback<C> extends ContextCallback<C> {

    /**
     * The details about the ping that completed.
     *
     * @param context the context previously supplied
     * @param pingDetails the details of the ping that completed.
     */
    void onPingResponse(C context, PingDetails pingDetails);

    /**
     * Default implementation that just logs responses.
     *
     */
    class Default<C> extends ContextCallback.Default<C> implements PingContextCallback<C> {
      /**
       * A separate logger from PingCallback.Default, so the context and non-context callbacks can
       * be filtered independently.
       */
      private static final Logger log = LoggerFactory.getLogger(PingContextCallback.Default.class);

      @Override
      public void onPingResponse(C context, PingDetails pingDetails) {
        // The context is appended after the details and rendered through its toString; null prints
        // as "null".
        log.debug("{} - Ping response {}, context={}", this, pingDetails, context);
      }
    }
  }
}
