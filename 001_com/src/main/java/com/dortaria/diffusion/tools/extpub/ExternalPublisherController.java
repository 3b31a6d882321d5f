/*
 * Controller for the publisher test tool. It builds one ExternalPublisherAction per menu command,
 * each with an icon and an event code, and hands out the same instances through getters. When
 * triggered, an action posts an event with its code back to this controller's processEvent.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseController;
import com.dortaria.diffusion.base.gui.BaseUtils;

public class ExternalPublisherController extends BaseController
{
	private ExternalPublisherAction theExitAction, theAboutAction,
								  theConnectAction, theDisconnectAction,
								  theRegisterTopicAction, theUnregisterTopicAction,
								  theSaveAction, theLoadAction;

	ExternalPublisherController (String applicationName, String applicationRelease)
	{
		super (applicationName, applicationRelease);
		createActions();
	}

	/**
	 * The actions are built once in the constructor. Each getter returns the same object on every
	 * call, so every menu item or button built from one action shares its state.
	 */
	private void createActions ()
	{
		// 1: exit, 2: about
		theExitAction = new ExternalPublisherAction ("Exit", BaseUtils.loadImageIcon("Blank16.gif"), 1, this);
		// Codes 1 and 2 are written as literals. They lie below the lowest ExternalPublisherEvent
		// constant (3), so they cannot collide with those codes.
		theAboutAction = new ExternalPublisherAction ("About", BaseUtils.loadImageIcon("About16.gif"), 2, this);
		theConnectAction = new ExternalPublisherAction ("Connect", BaseUtils.loadImageIcon("Play16.gif"), ExternalPublisherEvent.CONNECT, this);
		theDisconnectAction = new ExternalPublisherAction ("Disconnect", BaseUtils.loadImageIcon("Stop16.gif"), ExternalPublisherEvent.DISCONNECT, this);
		theRegisterTopicAction = new ExternalPublisherAction ("Register Topic", BaseUtils.loadImageIcon("Plus16.gif"), ExternalPublisherEvent.REGISTER_TOPIC, this);
		theUnregisterTopicAction = new ExternalPublisherAction ("Unregister Topic", BaseUtils.loadImageIcon("Minus16.gif"), ExternalPublisherEvent.UNREGISTER_TOPIC, this);
		theSaveAction = new ExternalPublisherAction ("Save", BaseUtils.loadImageIcon("Save16.gif"), ExternalPublisherEvent.SAVE, this);
		theLoadAction = new ExternalPublisherAction ("Load", BaseUtils.loadImageIcon("Open16.gif"), ExternalPublisherEvent.LOAD, this);
	}

	public ExternalPublisherAction getExitAction ()
	{
		return theExitAction;
	}

	public ExternalPublisherAction getAboutAction ()
	{
		return theAboutAction;
	}

	public ExternalPublisherAction getConnectAction ()
	{
		return theConnectAction;
	}

	public ExternalPublisherAction getDisconnectAction ()
	{
		return theDisconnectAction;
	}

	public ExternalPublisherAction getRegisterTopicAction()
	{
		return theRegisterTopicAction;
	}

	public ExternalPublisherAction getUnregisterTopicAction()
	{
		return theUnregisterTopicAction;
	}

	public ExternalPublisherAction getSaveAction()
	{
		return theSaveAction;
	}

	public ExternalPublisherAction getLoadAction()
	{
		return theLoadAction;
	}
}
