package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.base.gui.BaseEvent;

/**
 * Superclass for all the events raised in the EventPublisher tool.
 */
public class EventPublisherEvent extends BaseEvent
{
  /** Serial version ID. */
  private static final long serialVersionUID = 1L;

  /** Connect event code. */
  public static final int CONNECT = 3;

  /** Disconnect event code. */
  public static final int DISCONNECT = 4;

  /** Send Message event code. */
  public static final int SEND_MESSAGE = 5;

  /** Connection OK event code. */
  public static final int CONNECTION_OK = 6;

  /** Message Sent event code. */
  public static final int MESSAGE_SENT = 7;

  /**
   * The Server has been disconnected.
   */
  public static final int DISCONNECTED = 8;


  /**
   * Creates a new EventPublisherEvent.
   * 
   * @param source The source of the event.
   * 
   * @param action The action of the event.
   */
  EventPublisherEvent(final Object source,
                      final int action)
  {
    // Handlers switch on the int code alone. A new code must differ from 1 and 2, which the
    // controller uses for exit and about, and from every constant here.
    super(source, action);
  }


  /**
   * Returns whether this event is a connect request.
   * 
   * @return Returns true if this is a connect event.
   */
  public boolean isConnect()
  {
    return getAction() == CONNECT;
  }


  /**
   * Returns whether this event is a disconnect request.
   * 
   * @return Returns true if this is a disconnect event.
   */
  public boolean isDisconnect()
  {
    return getAction() == DISCONNECT;
  }


  /**
   * Returns whether this event is a Send event.
   * 
   * @return Returns true if this is a Send event.
   */
  public boolean isSendMessage()
  {
    return getAction() == SEND_MESSAGE;
  }


  /**
   * Returns whether this event is a connected event.
   * 
   * @return Returns true if this is a connected event.
   */
  public boolean isConnectionOK()
  {
    return getAction() == CONNECTION_OK;
  }


  /**
   * @return true, if this is a message sent event.
   */
  public boolean isMessageSent()
  {
    return getAction() == MESSAGE_SENT;
  }


  /**
   * @return true, if this is a disconnected event.
   */
  public boolean isDisconnected()
  {
    // DISCONNECTED comes from the server side through serverDisconnected. DISCONNECT is the user's
    // request.
    return getAction() == DISCONNECTED;
  }
}
