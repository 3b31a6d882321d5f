package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

import net.jcip.annotations.NotThreadSafe;

/**
 * Expected behaviour of a client passed to a {@link MultiplexerState}.
 */
@NotThreadSafe
@MultiplexerOnly
public interface MultiplexerClientState {

  /**
   * Initial identity value of an unregistered {@link MultiplexerClient}.
   */
  int INITIAL_ID = -1;

  /**
   * Unregistered identity value of a {@link MultiplexerClient} that has been registered and then unregistered.
   */
  int UNREGISTERED_ID = -2;

  /**
   * @param state is a multiplexer state to test if it is this {@link Multiplexer}'s state
   * @return true if state represents this {@link Multiplexer}
   */
  boolean sameMultiplexer(MultiplexerState state);

  /**
   * Register this client with the {@link Multiplexer} state. Should store an internal identity in order to recognise
   * events queued to a {@link Multiplexer} before registration has completed.
   *
   * @param state the multiplexer state to register with
   */
  void register(MultiplexerState state);

  /**
   * Unregister with the {@link MultiplexerState}.
   *
   * @param state the multiplexer state to unregister from
   */
  void unregister(MultiplexerState state);

  /**
   * @return the client identity once registered, otherwise {@link #INITIAL_ID} or {@link #UNREGISTERED_ID}
   */
  int getIdentity();

  /**
   * Marks the client as requiring processing. Registration state stored with the client should be used to determine if
   * there is anything to process. For example the registration state may be <code>NOT REGISTERED</code>.
   *
   * @return true if the client state was moved from not requiring processing to requiring processing
   */
  boolean markForProcessing();

  /**
   * Marks the client as requiring no further processing (until this method is called again).
   *
   * @return true if the client requires processing (which is then cleared).
   */
  boolean requiresProcessing();

  /**
   * Process the client.
   *
   * @param multiplexerState to use
   * @param now time now
   * @return whether this client required processing.
   */
  boolean process(MultiplexerState multiplexerState, long now);

  /**
   * Determine whether the multiplexer should delay further sends.
   * @param writeThresholdBytes threshold limit execute delay
   * @return true if delay should occur else false.
   */
  boolean delaySend(int writeThresholdBytes);

  /**
   * @param currentTime that that may be used to determine if any messages within the recovery buffer can be trimmed
   * @param state       to use
   */
  void trimRecoveryBuffer(MultiplexerState state, long currentTime);

  /**
   * Adds client's entries to the diagnostic report.
   * @param record report to update
   */
  void diagnosticReport(Record<SessionFields> record);
}
