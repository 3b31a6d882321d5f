package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.base.gui.BaseEvent;
import com.dortaria.diffusion.base.gui.BaseEventListener;
import com.dortaria.diffusion.base.gui.BaseStatusBar;

/**
 * The status bar for the application.
 */
public class EventPublisherStatusBar extends BaseStatusBar implements
  BaseEventListener
{
  private static final long serialVersionUID = 1L;


  /**
   * Creates / initializes the status bar.
   * 
   * @param controller The controller for the application.
   * 
   */
  EventPublisherStatusBar(final EventPublisherController controller)
  {
    controller.addListener(this);
  }


  /**
   * Handles events (acts as status listener.).
   * 
   * @param ev The event itself.
   */
  @Override
  public void handleEvent(final BaseEvent ev)
  {
    // This cast relies on every event passing through the controller being an EventPublisherEvent.
    int action = ((EventPublisherEvent) ev).getAction();

    switch (action)
    {
      case EventPublisherEvent.CONNECTION_OK:
        // The cast relies on this tool raising CONNECTION_OK only through
        // EventPublisherConnectionEvent, which carries the client ID.
        EventPublisherConnectionEvent connectionEvent =
                (EventPublisherConnectionEvent) ev;
        setLeftMessage("Connected");
        setRightMessage(connectionEvent.getClientID());
        break;

      case EventPublisherEvent.MESSAGE_SENT:
        setTimedMessage("Message Sent");
        break;

      // A user disconnect clears only the left message. A server disconnect, below, clears both
      // messages, including the client ID.
      case EventPublisherEvent.DISCONNECT:
        clearLeftMessage();
        break;

      case EventPublisherEvent.DISCONNECTED:
        clearMessages();
        break;

      default:
        // Nothing to do...
        break;
    }
  }
}
