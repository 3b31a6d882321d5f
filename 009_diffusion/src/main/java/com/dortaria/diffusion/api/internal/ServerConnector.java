package com.dortaria.diffusion.api.internal;

import com.dortaria.diffusion.connection.ConnectionException;

/**
 * Thread for attempting a connection.
 */
public class ServerConnector
    extends Thread {

  /**
   * Controller for the connection.
   */
  private OutboundConnectionController theController;

  /**
   * The connection progress.
   */
  private boolean thisIsConnected = false;
  /**
   * This flag is set by the thread in ServerConnectionImpl.connect after its wait ran out.
   */
  private boolean thisIsAborted = false;
  private ConnectionException theException;


  /**
   * Construct a new connector.
   *
   * @param aController controller for the connection
   */
  public ServerConnector(
      final OutboundConnectionController aController) {

    super("Server Connector " + aController);
    theController = aController;
  }

  /**
   * Returns the connection status.
   *
   * @return   If the connection has been made, then <code>true</code>
   *           else <code>false</code>.
   */
  boolean isConnected() {
    return thisIsConnected;
  }

  /**
   * Returns the connection completion status.
   * A completed connection means that the connection has either been
   * made successfully, or that an error occurred.
   *
   * @return   If the connection attempt has completed, then
   *           <code>true</code> else <code>false</code>.
   */
  boolean isCompleted() {
    // An attempt that succeeded after abort() never counts as connected or completed.
    return (thisIsConnected || (theException != null));
  }

  /**
   * Returns any exception that was encountered during the connection attempt.
   *
   * @return  A <code>ConnectionException</code> if an error was encountered
   *          during the connection attempt, else <code>null</code>.
   */
  ConnectionException getException() {
    return theException;
  }

  /**
   * Marks the attempt as aborted; a connection made afterwards is closed.
   */
  void abort() {
    thisIsAborted = true;
  }


  /* Thread */

  /**
   * Makes a single connection attempt with the controller, then notifies
   * any thread waiting on this connector.
   */
  @Override
  public void run() {
    OutboundConnectionController controller = theController;

    if (controller != null) {
      try {
        controller.connect();

        // The waiting side has already given up, so the new connection is closed without asking
        // the server. Errors from that close are ignored.
        if (thisIsAborted) {
          try {
            controller.close(false);
          } catch (Throwable ignore) {
          }
        } else {
          thisIsConnected = true;
        }
      } catch (final ConnectionException exception) {
        theException = exception;
      } catch (final Throwable ex) {
        // Other failures are wrapped, so the caller always sees a ConnectionException.
        theException = new ConnectionException("Connection Failed", ex);
      }
    }

    // The controller reference is dropped, so running again makes no further attempt.
    theController = null;

    // The flags are set before this notify, so a thread waking in connect() sees the result of
    // this attempt.
    synchronized (this) {
      notifyAll();
    }
  }

}
