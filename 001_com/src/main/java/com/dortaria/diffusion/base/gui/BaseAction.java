package com.dortaria.diffusion.base.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * Base class for Actions to be handled within an MVC controller framework.
 *
 * This class wraps around the Swing Action class and extends it to provide
 * support for routing the action to an associated controller.
 *
 */
public abstract class BaseAction extends AbstractAction {
    private static final long serialVersionUID = 1L;

    private int theEvent;
    private BaseController theController;

    /**
     * Constructor.
     *
     * @param name
     *            display name and tool tip for this object
     * @param icon
     *            the icon to associate with the object
     * @param eventID
     *            event ID, one of those defined in {@link BaseEvent}
     * @param ctrl
     *            the controller that this action will trigger
     */
    public BaseAction(String name, Icon icon, int eventID, BaseController ctrl) {
        super(name, icon);
        // The name doubles as the tool tip, so buttons and menu items built from this action show
        // the same text on hover.
        putValue(SHORT_DESCRIPTION, name);
        // Stored as given, with no check against the BaseEvent constants; subclasses decide in
        // actionPerformed how the event ID and controller are used.
        theEvent = eventID;
        theController = ctrl;
    }

    /**
     * Gets the event type for this action.
     *
     * @return the event ID.
     */
    public int getEvent() {
        return theEvent;
    }

    /**
     * Gets the controller associated with this action.
     *
     * @return the controller associated with this action
     */
    public BaseController getController() {
        return theController;
    }

    /**
     * Handles the action when it occurs.
     * Standard Swing method.
     *
     * @param ev a reference to the event that occurred
     */
    @Override
    public abstract void actionPerformed(ActionEvent ev);
}
