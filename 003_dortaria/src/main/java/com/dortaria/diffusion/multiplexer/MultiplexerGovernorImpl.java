package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.DiffusionRuntimeException;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.ConfigManager;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;
import com.dortaria.diffusion.utils.Bucket;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MultiplexerGovernor does the following:
 * <ul>
 *   <li>Creates {@link Multiplexer}s from data in the {@link ServerConfig}</li>
 *   <li>Hands off newly created clients to individual multiplexers.</li>
 *   <li>Wakes up Client {@link Multiplexer Multiplexers}.</li>
 *   <li>Unregisters clients from their {@link Multiplexer Multiplexers}.</li>
 * </ul>
 */
final class MultiplexerGovernorImpl {
  /**
   * Quick logging
   */
  private static final Logger LOG = LoggerFactory.getLogger(MultiplexerGovernorImpl.class);

  /**
   * The {@link MultiplexerManager} managing the {@link MultiplexerClient} instances
   */
  private MultiplexerManager theClientMultiplexerManager;

  /**
   * INITIAL INITIALISATION
   */
  MultiplexerGovernorImpl() {
    // get the configuration interface
    final ServerConfigImpl muxConfigInfo = (ServerConfigImpl) ConfigManager.getServerConfig();
    // get our configuration to build the multiplexers
    MultiplexerConfig clientMuxConfig = null;

    // The configuration is chosen in three steps: the named default definition first, then the
    // first configured multiplexer, then a newly added one named "DefaultMultiplexer".
    String clientDefinition = muxConfigInfo.getDefaultMultiplexerDefinition();
    if (clientDefinition != null) {
      clientMuxConfig = muxConfigInfo.getMultiplexer(clientDefinition);
    }

    // The default definition is either unset or names no configured multiplexer.
    if (clientMuxConfig == null) {// Try any one
      final List<MultiplexerConfig> multiplexers = muxConfigInfo.getMultiplexers();

      if (!multiplexers.isEmpty()) {
        clientMuxConfig = multiplexers.get(0);
      }
    }

    try {
      if (clientMuxConfig == null) {
        // Cannot continue without some client muxer config - warn and add a default.
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("MULTIPLEXER_NONE_CONFIGURED"));
        }
        // This adds the definition to the server configuration itself, not just to this governor.
        clientMuxConfig = muxConfigInfo.addMultiplexer("DefaultMultiplexer");
      }

      // creates the Client Multiplexers
      theClientMultiplexerManager = new MultiplexerManager("Client Multiplexer", clientMuxConfig, true);

    } catch (Exception ex) {
      // Any failure, including an unknown load balancer reported by the manager, ends up here.
      // This constructor runs from a static field initialiser in MultiplexerGovernor, so the
      // exception fails that class's initialisation. Later uses of the class then fail as well.
      throw new DiffusionRuntimeException("Unable to load client multiplexer", ex);
    }

    // The manager passes true for registration, so each multiplexer it creates is registered
    // separately.
    ManagementService.registerAnnotated(theClientMultiplexerManager, MultiplexerManagerMBean.class);
  }

  /**
   * Called to kick-start the {@link MultiplexerGovernorImpl}.
   */
  void start() {
  }

  /**
   * Called to register a {@link MultiplexerClient} with one of the Client Multiplexers.
   *
   * @param aClient The newly connected {@link MultiplexerClient}
   */
  void registerWithClientMutliplexer(final MultiplexerClient aClient) {
    theClientMultiplexerManager.registerClient(aClient);
  }

  /**
   * Unregisters the {@link MultiplexerClient} from any associated {@link Multiplexer}.
   *
   * @param client the client to unregister
   */
  void unregisterClient(final MultiplexerClient client) {
    // A client without a multiplexer is ignored.
    final Multiplexer multiplexer = client.getMultiplexer();
    if (multiplexer != null) {
      // The removal is queued on the client's own multiplexer, not done on the caller's thread, so
      // it is handled by that multiplexer's thread.
      multiplexer.enqueueEvent(new MultiplexerEvent() {
        @Override
        public void handleEvent(final Multiplexer theMultiplexer,
                                final Bucket<MultiplexerClient> clientPostProcessingBucket) {
          theMultiplexer.unregister(client);
        }

        @Override
        public MultiplexerEvent duplicate() throws APIException {
          // Returning the same instance is enough, because this event goes straight to one
          // multiplexer and never through the manager's fan-out.
          return this;
        }
      });
    }
  }

  /**
   * A convenience method to wake up the client {@link Multiplexer Multiplexers}.
   */
  void wakeupClientMultiplexers() {
    theClientMultiplexerManager.wakeup();
  }

  /**
   * Enqueue an event to the multiplexer manager.
   *
   * @param event the {@link MultiplexerEvent} to be enqueued.
   */
  public void enqueueEvent(final MultiplexerEvent event) {
    theClientMultiplexerManager.enqueueEvent(event);
  }
}
