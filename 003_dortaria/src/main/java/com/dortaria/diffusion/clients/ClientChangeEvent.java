package com.dortaria.diffusion.clients;

import com.dortaria.diffusion.DiffusionException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.multiplexer.Multiplexer;
import com.dortaria.diffusion.multiplexer.MultiplexerClient;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.utils.Bucket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for events that perform updates to the OutboundClientConnection or its associated data.
 */
public abstract class ClientChangeEvent implements MultiplexerEvent {

  /**
   * Logger.
   */
  private static final Logger LOG = LoggerFactory.getLogger(ClientChangeEvent.class);

  /**
   * The client multiplexer.
   */
  protected final MultiplexerClientImpl multiplexerClient;

  /**
   * Is a send requested before applying the event?
   */
  private final boolean sendBeforeChange;

  /**
   * Add the client to the bucket after the change has been applied.
   */
  private final boolean addToBucket;

  /**
   * Constructor.
   *
   * @param multiplexerClient the multiplexer client.
   * @param sendBeforeChange  whether messages must be sent before applying changes.
   */
  protected ClientChangeEvent(MultiplexerClientImpl multiplexerClient, boolean sendBeforeChange) {
    // Sends before the change when asked, but never adds the client to the bucket.
    this(multiplexerClient, sendBeforeChange, false);
  }

  /**
   * Constructor.
   *
   * @param multiplexerClient the multiplexer client.
   * @param sendBeforeChange  whether messages must be sent before applying changes.
   * @param addToBucket true if the client must be added to the bucket
   */
  protected ClientChangeEvent(MultiplexerClientImpl multiplexerClient, boolean sendBeforeChange, boolean addToBucket) {
    this.multiplexerClient = multiplexerClient;
    this.sendBeforeChange = sendBeforeChange;
    this.addToBucket = addToBucket;
  }

  /**
   * Constructor.
   *
   * @param multiplexerClient the multiplexer client.
   */
  protected ClientChangeEvent(MultiplexerClientImpl multiplexerClient) {

    this(multiplexerClient, false, false);
  }

  /**
   * Runs the change only while the client is still registered on the multiplexer delivering this
   * event. Any exception from the change is logged, not rethrown. The client goes into the bucket
   * only if changeClient completed without throwing.
   */
  @Override
  public void handleEvent(final Multiplexer theMultiplexer, Bucket<MultiplexerClient> clientBucket) {
    // If the multiplexer client has not been associated with theMultiplexer then abort
    // the change, as it is no longer relevant.
    if (theMultiplexer != multiplexerClient.getMultiplexer()) {
      return;
    }

    // Queued messages are flushed before the change is applied, if the channel allows it. The
    // change goes ahead either way.
    if (sendBeforeChange) {
      sendBeforeApplyingChanges();
    }

    try {
      changeClient();
      if (addToBucket) {
        clientBucket.add(multiplexerClient);
      }
    }
    catch (Exception e) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(
          I18nUtils.getText("CLIENTS_EVENT_FAILED_TO_APPLY_CHANGE"),
          this,
          e);
      }
    }
  }

  protected abstract void changeClient() throws DiffusionException;

  /**
   * Once the client has been unregistered (no multiplexer), the event can be discarded unhandled.
   */
  public boolean canDrop() {
    return multiplexerClient.getMultiplexer() == null;
  }

  private void sendBeforeApplyingChanges() {
    // Nothing is sent unless the channel is idle and messages are waiting.
    if (multiplexerClient.isReadyToSend() && multiplexerClient.hasMessages()) {
      multiplexerClient.sendMessages();
    }
    else if (LOG.isDebugEnabled()) {
      LOG.debug(
        "Could not send client messages before applying change: {}",
        this);
    }
  }

  /**
   * The same instance is returned, so every duplicate shares this event's fields.
   */
  @Override
  public MultiplexerEvent duplicate() throws APIException {

    return this;
  }
}
