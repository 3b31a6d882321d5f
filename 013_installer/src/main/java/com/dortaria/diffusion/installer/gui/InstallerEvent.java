package com.dortaria.diffusion.installer.gui;

import java.util.EventObject;

/**
 *
 * This is the base class for InstallerEvents.
 *
 */
public class InstallerEvent extends EventObject {

    /**
     * The serialVersionUID identifies a version when serializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The following allow us to have a limited switch statement when
     * an InstallerEventListener is operating.
     * Each event listener is self enclosed and responsible for its own
     * handling of the event as it is required.
     */
    public static final int INSTALL_FILE_CHOSEN  = 1;

    /**
     * Allow other modules to register as being interested in a licence file
     * being chosen.
     */
    public static final int LICENSE_FILE_CHOSEN  = 2;

    /**
     * The following 2 are used for disabling and activating the JMenuItem
     * which allows the user to decide to install from a downloaded
     * archive file.
     */
    public static final int ENABLE_INSTALL_FILE_MENU = 3;
    /**
     * See ENABLE_INSTALL_FILE_MENU.
     */
    public static final int DISABLE_INSTALL_FILE_MENU =  4;


    /**
     * The action that this event associated with.
     */
    private final int theAction;

    /**
     * Create an event to allow an InstallerEventListener to take some kind
     * of action.
     *
     * @param source  Source of the event.
     * @param action  Action to be taken.
     */
    public InstallerEvent(final Object source, final int action)  {
        // EventObject rejects a null source with an IllegalArgumentException, so every installer
        // event needs a source.
        super(source);

        // The action is not checked. Any int is accepted, and listeners must ignore values other
        // than the constants above.
        theAction = action;
    }

    /**
     * @return  The action to be taken.
     */
    public  int getAction() {
        // Listeners switch on this value. Subclasses such as InstallerFileChosenEvent carry extra
        // data for some actions.
        return theAction;
    }
}
