package com.dortaria.diffusion.multiplexer;

import com.dortaria.diffusion.multiplexer.diagnostics.SessionFields;
import com.dortaria.diffusion.reports.Record;
import com.dortaria.diffusion.threads.MultiplexerOnly;

/**
 * An implementation to act as a base class for a basic {@link MultiplexerClient}.
 */
public abstract class BaseMultiplexerClient<T extends Multiplexer> implements MultiplexerClient, MultiplexerClientState {

  private final T multiplexer;
  @MultiplexerOnly
  private int identity = INITIAL_ID;
  @MultiplexerOnly
  private boolean markedForProcessing;

  /**
   * Construct.
   *
   * @param multiplexer the multiplexer this client uses
   */
  protected BaseMultiplexerClient(T multiplexer) {
    this.multiplexer = multiplexer;
  }

  /**
   * @return the associated {@link Multiplexer}
   */
  protected final T getMultiplexer() {
    return multiplexer;
  }

  @Override
  public void enqueueEvent(MultiplexerEvent<?> e) {
    multiplexer.enqueueEvent(e);
  }

  @SuppressWarnings("javadoc")
  @MultiplexerOnly
  @Override
  public final boolean sameMultiplexer(MultiplexerState state) {
    return multiplexer.isMyState(state);
  }

  @SuppressWarnings("javadoc")
  @MultiplexerOnly
  @Override
  public final void register(MultiplexerState state) {
    // an unregister maybe received before this event has been delivered
    if (identity == INITIAL_ID) {
      identity = state.register(this);
    }
  }

  /**
   * @return true if the client has been registered with the {@link Multiplexer}
   */
  @MultiplexerOnly
  protected final boolean isRegistered() {
    // Both INITIAL_ID (-1) and UNREGISTERED_ID (-2) are negative, so only an identity assigned by
    // the state counts as registered.
    return identity >= 0;
  }

  @SuppressWarnings("javadoc")
  @MultiplexerOnly
  @Override
  public final void unregister(MultiplexerState state) {
    final int oldIdentity = identity;
    if (oldIdentity >= 0) {
      // The identity is cleared before calling the state, so a repeated unregister does nothing
      // and doUnregister runs at most once per registration.
      identity = UNREGISTERED_ID;
      state.unregister(oldIdentity);
      doUnregister(state);
    }
  }

  @Override
  public final int getIdentity() {
    return identity;
  }

  /**
   * Perform any actions necessary during de-registration of the {@link MultiplexerClient}.
   *
   * @param state the multiplexer state being unregistered from
   */
  @MultiplexerOnly
  protected void doUnregister(MultiplexerState state) {
    // default no op
  }

  @SuppressWarnings("javadoc")
  @MultiplexerOnly
  @Override
  public final boolean markForProcessing() {
    if (isRegistered()) {
      // True only for the first mark since the last requiresProcessing, so a caller can queue the
      // client just once.
      final boolean result = !markedForProcessing;
      markedForProcessing = true;
      return result;
    }
    return false;
  }

  @SuppressWarnings("javadoc")
  @MultiplexerOnly
  @Override
  public final boolean requiresProcessing() {
    if (isRegistered() && markedForProcessing) {
      markedForProcessing = false;
      return true;
    }
    return false;
  }

  @MultiplexerOnly
  @Override
  public boolean delaySend(int writeThresholdBytes) {
    return false;
  }

  @MultiplexerOnly
  @Override
  public void trimRecoveryBuffer(MultiplexerState state,long now) {
    // Nothing to trim: clients that keep a recovery buffer override this.
  }

  @MultiplexerOnly
  @Override
  public void diagnosticReport(Record<SessionFields> record) {
    record.set(SessionFields.ID, identity);
    record.set(SessionFields.REQUIRES_PROCESSING, markedForProcessing);
  }
}
