package com.dortaria.diffusion.usage.manager;

import org.picocontainer.Startable;

import java.util.Objects;

/**
 * Common usage manager start/shutdown handling. Called via the Pico framework, and in turn
 * calls into a suitable usage manager implementation.
 */
public class UsageManagerStarter implements Startable {

  private final UsageManager usageManager;

  /**
   * Constructor.
   *
   * @param usageManager Provider specific collector or reporter instance
   */
  public UsageManagerStarter(final UsageManager usageManager) {
    this.usageManager = Objects.requireNonNull(usageManager);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void start() {
    // The manager's own once-only guard makes a repeated start harmless.
    usageManager.startUp();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void stop() {
    // A repeated stop is also ignored by the manager. Stop may block for up to the shutdown
    // snapshot timeout.
    usageManager.shutdown();
  }
}
