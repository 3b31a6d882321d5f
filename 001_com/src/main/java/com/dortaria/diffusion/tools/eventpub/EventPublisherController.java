package com.dortaria.diffusion.tools.eventpub;

import com.dortaria.diffusion.base.gui.BaseController;
import com.dortaria.diffusion.base.gui.BaseUtils;

/**
 * A controller for this application to handle events.
 */
public class EventPublisherController extends BaseController
{
  /** The Exit Action. */
  private EventPublisherAction theExitAction;

  /** The About Action. */
  private EventPublisherAction theAboutAction;

  /** The Connect Action. */
  private EventPublisherAction theConnectAction;

  /** The Disconnect Action. */
  private EventPublisherAction theDisconnectAction;

  /** The Send Action. */
  private EventPublisherAction theSendAction;


  /**
   * Creates the controller.<p>
   * 
   * @param applicationName The application name.
   * 
   * @param applicationRelease The version string.
   */
  public EventPublisherController(final String applicationName,
                                  final String applicationRelease)
  {
    super(applicationName, applicationRelease);

    // The actions must exist once the constructor returns, because the frame's components fetch
    // them through the getters straight afterwards.
    createActions();
  }


  /**
   * Creates the actions for the menubar / toolbar.
   */
  private void createActions()
  {
    // 1 is the exit event code
    theExitAction = new EventPublisherAction("Exit",
                                             BaseUtils.loadImageIcon("Blank16.gif"),
                                             1,
                                             this);

    // 2 is the about event code
    theAboutAction =
            new EventPublisherAction("About",
                                     BaseUtils.loadImageIcon("About16.gif"),
                                     2,
                                     this);

    // The codes from EventPublisherEvent start at 3, so they do not collide with the literal 1 and
    // 2 used for exit and about.
    theConnectAction =
            new EventPublisherAction("Connect",
                                     BaseUtils.loadImageIcon("Play16.gif"),
                                     EventPublisherEvent.CONNECT,
                                     this);

    theDisconnectAction =
            new EventPublisherAction("Disconnect",
                                     BaseUtils.loadImageIcon("Stop16.gif"),
                                     EventPublisherEvent.DISCONNECT,
                                     this);

    // Each action is a single shared instance used by both the menu and the toolbar, so enabling
    // or disabling it affects both.
    theSendAction =
            new EventPublisherAction("Send Message",
                                     BaseUtils.loadImageIcon("StepForward16.gif"),
                                     EventPublisherEvent.SEND_MESSAGE,
                                     this);
  }


  /**
   * Returns the About Action.
   * 
   * @return Returns the About Action.
   */
  public EventPublisherAction getAboutAction()
  {
    return theAboutAction;
  }


  /**
   * Returns the Connect Action.
   * 
   * @return Returns the Connect Action.
   */
  public EventPublisherAction getConnectAction()
  {
    return theConnectAction;
  }


  /**
   * Returns Disconnect Action.
   * 
   * @return The Disconnect Action.
   */
  public EventPublisherAction getDisconnectAction()
  {
    return theDisconnectAction;
  }


  /**
   * Returns the Exit Action.
   * 
   * @return Returns the Exit Action.
   */
  public EventPublisherAction getExitAction()
  {
    return theExitAction;
  }


  /**
   * Returns the Send Action.
   * 
   * @return The Send Action.
   */
  public EventPublisherAction getSendAction()
  {
    return theSendAction;
  }
}
