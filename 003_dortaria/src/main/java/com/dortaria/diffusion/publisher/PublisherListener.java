package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.api.publisher.Publisher;
import com.dortaria.diffusion.api.publisher.ServerEventListener;

/**
 * Listener on Publisher events.
 */
public interface PublisherListener extends ServerEventListener {

  /** Event type: publisher loaded. */
  int LOADED = 1 << 20;

  /** Event type: publisher started. */
  int STARTED = 1 << 21;

  /** Event type: publisher stopped. */
  int STOPPED = 1 << 22;

  /** Event type: publisher unregistered. */
  int UNREGISTERED = 1 << 23;

  /**
   * A publisher has been loaded in to memory.
   *
   * @param publisher the publisher that was loaded.
   */
  void publisherLoaded(Publisher publisher);

  /**
   * A publisher has been started.
   *
   * @param publisher the publisher that was started.
   */
  void publisherStarted(Publisher publisher);

  /**
   * A publisher has been stopped.
   *
   * @param publisher the publisher that was stopped.
   */
  void publisherStopped(Publisher publisher);

  /**
   * A publisher has been removed.
   *
   * @param publisher the publisher that was removed.
   */
  void publisherUnregistered(Publisher publisher);

}
