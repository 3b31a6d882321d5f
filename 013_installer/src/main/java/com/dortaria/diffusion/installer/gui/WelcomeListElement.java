package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.util.InstallUtils;

import javax.swing.Icon;

/**
* This class sets up different elements to be included into the JList.
* Each element can be of a different type and will have different icons and
* font depending on its type.
*
*/
public class WelcomeListElement {

    /**
     * Stored representation of Information icon.
     */
    private static final Icon INFORMATION_ICON =
                  InstallUtils.loadInstallImageIcon("Warning.gif");

    /**
     * Stored representation of Normal icon.
     */
    private static final Icon TICK_ICON =
                    InstallUtils.loadInstallImageIcon("Tick.gif");

    /**
     * Stored representation of Error icon.
     */
    private static final Icon ERROR_ICON =
                    InstallUtils.loadInstallImageIcon("Stop.gif");

    /**
     * Stored representation of Status icon.
     * Anything that falls back to here is a status update, so no icon
     * is needed.
     */
    private static final Icon STATUS_ICON = null;

    /**
     *  Message to be associated with icons.
     */
    private final String theMessage;

    // Below are the types of errors that the icons / fonts will represent.

    /**
     * Stored representation of normal message.
     */
    public static final int NORMAL = 0;
    /**
     * Stored representation of information message.
     */
    public static final int INFORMATION = 1;
    /**
     * Stored representation of error message.
     */
    public static final int ERROR = 2;
    /**
     * Stored representation of status message.
     */
    public static final int STATUS = 3;

    /**
     * Stored representation of help message.
     */
    public static final int HELP = 4;

    /**
     * Stored representation of message type, this will hold one
     * of the 5 types of messages described above.
     */
    private int theMessageType;


    /**
     * Constructor for table elements with a specific message type.
     * @param message being attached to this element.
     * @param messageType type of the message.
     */
    public WelcomeListElement(final String message, final int messageType) {
        theMessage = message;
        // messageType is not checked against the five constants. For any other value every
        // isXxxMessage method returns false and getIcon returns null.
        theMessageType = messageType;
    }
    /**
     * Constructor for table elements with no messageType, we will assume
     * that it will be a NORMAL message with a tick icon.
     * @param message being attached to this element.
     */
    public WelcomeListElement(final String message) {
        // An element built without a type is NORMAL, so it gets the tick icon.
        this(message, NORMAL);
    }

    /**
     *
     * @return String representation of the class (i.e. theMessage)
     */
    public String getMessage() {
        return theMessage;
    }


    /**
     * Returns the normal icon.
     * @return Icon that represents a successful action.
     */
    private Icon getNormalIcon() {
        // The icons are loaded once, when the class is first used, and are shared by every
        // element.
        return TICK_ICON;
    }
    /**
     * Returns the information icon.
     * @return Icon that represents an information message.
     */
    private Icon getInformationIcon() {
        return INFORMATION_ICON;
    }

    /**
     * Returns the error icon.
     * @return Icon that represents an Error message.
     */
    private Icon getErrorIcon() {
        return ERROR_ICON;
    }

    /**
     * Returns the status icon.
     * @return Icon to represent a Status message.
     */
    private Icon getStatusIcon() {
        return STATUS_ICON;
    }

    /**
     * @return returns the message type of the message object.
     */
    public int getMessageType() {
        return theMessageType;
    }

    /**
     * @return Boolean for if the message is currently a Status message.
     */
    public boolean isStatusMessage() {
        return theMessageType == STATUS;
    }

    /**
     * @return Boolean for if the message is currently a Error message.
     */
    public boolean isErrorMessage() {
        return theMessageType == ERROR;
    }

    /**
     * @return Boolean for if the message is currently an Information message.
     */
    public boolean isInformationMessage() {
        return theMessageType == INFORMATION;
    }

    /**
     * @return Boolean for if the message is currently a Normal message.
     */
    public boolean isNormalMessage() {
        return theMessageType == NORMAL;
    }

    /**
     * @return Boolean for if the message is currently a Help message.
     */
    public boolean isHelpMessage() {
        return theMessageType == HELP;
    }

    /**
     * Set's the messageType for the message.
     * @param messageType fed into class for the message.
     *  Must be either:
     *  NORMAL, INFORMATION, ERROR, STATUS, HELP
     */
    public void setMessageType(final int messageType) {
        // The type can change after construction. getIcon and the isXxxMessage methods always read
        // the current value.
        theMessageType = messageType;
    }


    /**
     * @return icon to be associated with the message
     */
    public Icon getIcon() {
        Icon theIcon;
        // HELP, STATUS and any unknown type all fall through to the status icon. That icon is
        // null, so those messages are shown with no icon.
        if (theMessageType == NORMAL) {
            theIcon = getNormalIcon();
        } else if (theMessageType == INFORMATION) {
            theIcon = getInformationIcon();
        } else if (theMessageType == ERROR) {
            theIcon = getErrorIcon();
        } else  {
            theIcon = getStatusIcon();
        }
        return theIcon;
    }

    /**
     * This will return theMessage that the class holds as a String.
     */
    @Override
    public String toString() {
        // A JList using the default renderer displays this text for the element.
        return theMessage;
    }
}
