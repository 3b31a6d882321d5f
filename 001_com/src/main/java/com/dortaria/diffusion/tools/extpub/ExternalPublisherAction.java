/*
 * Swing action that, when triggered from a menu or button, posts an ExternalPublisherEvent
 * carrying this action's event code to its controller.
 */
package com.dortaria.diffusion.tools.extpub;

import com.dortaria.diffusion.base.gui.BaseAction;
import com.dortaria.diffusion.base.gui.BaseController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ExternalPublisherAction extends BaseAction
{
	private static final long serialVersionUID = 1L;
	ExternalPublisherAction (String text, Icon icon, int event, BaseController controller)
	{
		super(text, icon, event, controller);
	}

	public void actionPerformed (ActionEvent e)
	{
		// The event's source is this action, and its code is the one fixed at construction.
		getController().processEvent(new ExternalPublisherEvent (this, getEvent()));
	}
}
