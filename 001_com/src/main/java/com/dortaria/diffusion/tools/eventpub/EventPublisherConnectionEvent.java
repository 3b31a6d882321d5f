package com.dortaria.diffusion.tools.eventpub;

/**
 * This class extends {@link EventPublisherEvent} to allow the
 * Client ID to be returned.
 */
public class EventPublisherConnectionEvent extends EventPublisherEvent
{
  /** Serial version ID. */
  private static final long serialVersionUID = 1L;

  /** The Client ID that has connected. */
  private final String theClientID;

 
  /**
   * Creates a new EventPublisherConnectionEvent.
   * 
   * @param source The source of the event.
   * 
   * @param clientID The client ID of the event.
   */
  public EventPublisherConnectionEvent(final Object source,
                                       final String clientID)
  {
    // The code is always CONNECTION_OK. The status bar casts every CONNECTION_OK event to this
    // class, so that code must only be raised through this type.
    super(source, CONNECTION_OK);
    theClientID = clientID;
  }


  /**
   * Returns the client ID.
   * 
   * @return Returns the client ID.
   */
  public String getClientID()
  {
    return theClientID;
  }
}
