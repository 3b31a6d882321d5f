/*
 * Turns slow-cycle reports from a multiplexer recorder into one info-level log message, through a
 * shared instance with no state of its own.
 */
package com.dortaria.diffusion.multiplexer.impl;

import com.dortaria.diffusion.logs.i18n.I18nLogger;

import net.jcip.annotations.Immutable;

import org.slf4j.Logger;

/**
 * Logs messages using slf4j.
 */
@Immutable
public class LoggingMultiplexerReporter implements MultiplexerReporter {
  /** Singleton instance. */
  public static final LoggingMultiplexerReporter INSTANCE = new LoggingMultiplexerReporter();

  private static final Logger LOG = I18nLogger.getLogger(LoggingMultiplexerReporter.class);

  @Override
  public void reportSlowCycle(long cycles, int events, long eventsLatency, int clients, long clientsLatency) {
    // The key is logged with the cycle number, event count, event latency, client count and client
    // latency, in that order; the latencies are in milliseconds.
    LOG.info("MULTIPLEXER_LATENCY_WARNING", cycles, events, eventsLatency, clients, clientsLatency);
  }
}
