package com.dortaria.diffusion.command.server.v4.controller;

import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.ServerConfig;
import com.dortaria.diffusion.api.internal.config.PublisherConfigImpl;
import com.dortaria.diffusion.exceptions.CheckedDiffusionException;
import com.dortaria.diffusion.publisher.PublisherManager;

import org.picocontainer.injectors.ProviderAdapter;

/**
 * Static injector of {@link InternalV5Publisher}.
 *
 */
public final class InternalV5PublisherProvider extends ProviderAdapter {

  /**
   * Load the {@link InternalV5Publisher}.
   *
   * @param publisherManager the publisher manager
   * @param serverConfig the server config
   * @return the loaded publisher
   *
   * @throws CheckedDiffusionException if the publisher cannot be loaded
   */
  public InternalV5Publisher provide(
      PublisherManager publisherManager,
      ServerConfig serverConfig) throws CheckedDiffusionException {
    // The class name given here decides which publisher class the manager loads. It must stay
    // InternalV5Publisher for the cast below to hold.
    PublisherConfig config = new PublisherConfigImpl(
                                                     serverConfig,
                                                     "V5 Diffusion Publisher",
                                                     InternalV5Publisher.class.getName());
    // If the manager returns any other publisher type, this cast throws ClassCastException rather
    // than a CheckedDiffusionException.
    return (InternalV5Publisher) publisherManager.loadPublisher(config);
  }
}
