package com.dortaria.diffusion.clients;

/**
 * An enumeration of the client states. Methods provide tests for states
 * answering some useful questions.
 *
 * For example is the client idle, closed down etc.
 */
public enum ClientState {
  /**
   * Closed state.
   */
  CLOSED(10),
  /**
   * In the middle of closing the client.
   */
  CLOSING(20),
  /**
   * Client is connecting.
   */
  CONNECTING(25),
  /**
   * Client has disconnected but is awaiting a reconnect.
   */
  DISCONNECTED(27),
  /**
   * Waiting for data from the client.
   */
  IDLE(30),
  /**
   * Client has been suspended.
   */
  SUSPENDED(35),
  /**
   * Processing data from the client.
   */
  PROCESSING(40);

  /**
   * Threshold above which a state is connected.
   */
  private static final int CONNECTED_VALUE = DISCONNECTED.getState() + 2;

  /**
   * Threshold above which a state is available.
   */
  private static final int AVAILABLE_VALUE = SUSPENDED.getState() - 9;

  /**
   * Threshold below which a state is closed down.
   */
  private static final int CLOSEDOWN_VALUE = IDLE.getState() - 6;

  /**
   * Integer for state.
   */
  private int theState;

  /**
   * Constructor.
   *
   * @param state
   *          index for this state.
   */
  ClientState(int state) {
    // The threshold tests compare these numbers, so a state's value alone decides which tests it
    // passes.
    theState = state;
  }

  /**
   * @return the index for this state.
   */
  private int getState() {
    return theState;
  }

  /**
   * Is the client is the idle state.
   *
   * @return true if client is idle.
   */
  public boolean isIdle() {
    return theState == IDLE.getState();
  }

  /**
   * Is the client state is one of the connected states: (idle,
   * suspended, processing).
   *
   * @return true if all is well.
   */
  public boolean isConnected() {
    // CONNECTED_VALUE is 27 + 2 = 29, so only IDLE (30), SUSPENDED (35) and PROCESSING (40) pass.
    return theState > CONNECTED_VALUE;
  }

  /**
   * TRUE if client is closing or closed.
   *
   * @return true if closing or closed.
   */
  public boolean isCloseDown() {
    // CLOSEDOWN_VALUE is 30 - 6 = 24, so only CLOSED (10) and CLOSING (20) pass.
    return theState < CLOSEDOWN_VALUE;
  }

  /**
   * Does the client state indicate than it can be re-used. That is not closed,
   * in the process of closing or connecting.
   *
   * @return true if available.
   */
  public boolean isAvailable() {
    // AVAILABLE_VALUE is 35 - 9 = 26, so DISCONNECTED (27) and every state above it pass.
    // CONNECTING (25), CLOSING and CLOSED fail.
    return theState > AVAILABLE_VALUE;
  }
}
