package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.config.MultiplexerConfig;
import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.io.nio.LeastLoadAlgorithm;
import com.dortaria.diffusion.io.nio.LoadBalancerAlgorithm;
import com.dortaria.diffusion.io.nio.RoundRobinAlgorithm;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.management.ManagementService;
import com.dortaria.diffusion.multiplexer.events.MultiplexerEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The MultiplexManager does the following:
 * <ul>
 *   <li>Creates {@link com.dortaria.diffusion.multiplexer.Multiplexer}s from a {@link MultiplexerConfig}</li>
 *   <li>Hands off newly created clients to individual multiplexers using the configured load balancer.</li>
 *   <li>Wakes up Client {@link com.dortaria.diffusion.multiplexer.Multiplexer Multiplexers}.</li>
 *   <li>Shuts down all the {@link Multiplexer Multiplexers}.</li>
 * </ul>
 */
public final class MultiplexerManager implements Manageable, MultiplexerManagerMBean {
  /**
   * Standard logger instance.
   */
  private final static Logger LOG = LoggerFactory.getLogger(MultiplexerManager.class);

  /**
   * The list of multiplexers managed by this component
   */
  private Multiplexer[] theMultiplexers;

  /**
   * The load balancing algorithm
   */
  private LoadBalancerAlgorithm theAlgorithm;

  /**
   * The name of this multiplexer manager
   */
  private final String theMultiplexerManagerName;

  /**
   * Amount of time to 'nag' about latency warnings
   */
  private final long theNagFactor = 5000;

  /**
   * The last time warnings weere issued
   */
  private long theLastTimeNagged = 0;

  /**
   * The number of multiplexers managed by this instance
   */
  private final int theNumberOfMultiplexers;

  /**
   * @param managerName the name of the manager
   * @param config      the {@link MultiplexerConfig}
   * @param register    true means the instance will be registered for MBean and Management Service activities
   * @throws Exception
   */
  public MultiplexerManager(final String managerName, final MultiplexerConfig config, final boolean register)
      throws Exception {
    theMultiplexerManagerName = managerName;
    // A size of 0 gives an empty array. enqueueEvent then drops every event.
    theNumberOfMultiplexers = config.getSize();
    theMultiplexers = new Multiplexer[theNumberOfMultiplexers];
    long latency = config.getLatencyWarning();

    for (int i = 0; i < theNumberOfMultiplexers; i++) {
      // Ids are numbered from 1. With a size of 3 this gives "Client Multiplexer 1" to "Client
      // Multiplexer 3".
      String muxId = theMultiplexerManagerName + " " + Integer.toString(i + 1);
      Multiplexer multiplexer = new EventDrivenMultiplexer(muxId, this, config.getMaximumEventQueueSize(), latency);
      multiplexer.start(config.getThreadPriority());
      if (register) {
        ManagementService.registerAnnotated(multiplexer, EventDrivenMultiplexerMBean.class);
      }
      theMultiplexers[i] = multiplexer;
    }
    MultiplexerConfig.LoadBalancer loadBalancer = config.getLoadBalancer();

    // Only these two balancer values are accepted. Any other value, including null, leaves the
    // algorithm unset and triggers the APIException below.
    if (loadBalancer == MultiplexerConfig.LoadBalancer.ROUND_ROBIN) {
      theAlgorithm = new RoundRobinAlgorithm();
    } else if (loadBalancer == MultiplexerConfig.LoadBalancer.LEAST_CLIENTS) {
      theAlgorithm = new LeastLoadAlgorithm();
    }

    if (theAlgorithm != null) {
      theAlgorithm.setBalanceables(theMultiplexers);
    } else {
      close();
      throw new APIException("Unknown load balancer algroithm " + theMultiplexerManagerName);
    }
  }

  //  ----- Package and Public Methods ----

  /**
   * Registers the {@link MultiplexerClient} with a multiplexer for input and output
   *
   * @param client the {@link MultiplexerClient} to register
   */
  public void registerClient(MultiplexerClient client) {
    // The cast holds because the algorithm was given only theMultiplexers as its balanceables.
    Multiplexer multiplexer = (Multiplexer) theAlgorithm.getBalanceable();
    multiplexer.register(client);
  }

  /**
   * Wake up all multiplexer in the group.
   */
  public void wakeup() {
    // Wakeup the multiplexers.
    for (Multiplexer multiplexer : theMultiplexers) {
      multiplexer.wakeup(null);
    }
  }

  /**
   * Close all the multiplexers in the group.
   */
  public void close() {
    for (Multiplexer multiplexer : theMultiplexers) {
      multiplexer.stop();
    }
  }

  /**
   * Check to see if we should nag about the warning
   *
   * @param name       multiplexer name
   * @param time       latency
   */
  void issueLatencyWarning(String name, long time) {
    // Warnings are limited to one per 5000 ms across all multiplexers of this manager. For
    // example, after a warning at 10000 the next is logged only when the clock passes 15000.
    // Warnings in between are dropped, not deferred. Because the field starts at 0, the first
    // warning is always logged.
    if (theLastTimeNagged + theNagFactor < System.currentTimeMillis()) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(I18nUtils.getText("MULTIPLEXER_LATENCY_WARNING"), name, time);
      }
      theLastTimeNagged = System.currentTimeMillis();
    }
  }

  // <editor-fold defaultstate="collapsed" desc=" MANAGEABLE INTERFACE IMPLEMENTATION ">

  /**
   * {@inheritDoc}
   */
  @Override
  public String getManagementType() {
    return "Multiplexers";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getManagementName() {
    return theMultiplexerManagerName + " Manager";
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getNumberOfMultiplexers() {
    return theNumberOfMultiplexers;
  }

  /**
   * Enqueue an event to all the muxers, giving each multiplexer but the first a duplicate of the event.
   */
  public void enqueueEvent(final MultiplexerEvent event) {
    if (theNumberOfMultiplexers == 0) {
      return;
    }

    // Duplicate the message for all but one of the multiplexers.
    for (int i = 1; i < theNumberOfMultiplexers; i++) {
      try {
        theMultiplexers[i].enqueueEvent(event.duplicate());
      } catch (APIException e) {
        if (LOG.isWarnEnabled()) {
          LOG.warn(I18nUtils.getText("MULTIPLEXER_DUPLICATION_FAILURE"), e);
        }
      }
    }

    // Use the original message for the first multiplexer.
    theMultiplexers[0].enqueueEvent(event);
  }

  // </editor-fold>
}
