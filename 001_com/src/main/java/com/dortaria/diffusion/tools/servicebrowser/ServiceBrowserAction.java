/*
 * Turns a Swing action trigger into a ServiceBrowserEvent and hands it to the controller's
 * processEvent, so menu items built from these actions drive the browser through the controller.
 */
package com.dortaria.diffusion.tools.servicebrowser;

import com.dortaria.diffusion.base.gui.BaseAction;
import com.dortaria.diffusion.base.gui.BaseController;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class ServiceBrowserAction extends BaseAction
{
    /**
     * Version information
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor
     */
    public ServiceBrowserAction(String text, Icon icon, int event,
        BaseController controller)
    {
        // Call the super class...
        super(text, icon, event, controller);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // The action itself is passed as the event source, alongside its event code.
        getController().processEvent(
            new ServiceBrowserEvent(this, getEvent()));
    }
}
