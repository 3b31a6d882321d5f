package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.gui.InstallShowException;

/**
 * Exception class.
 *
 */
public class InstallException extends Exception {

	private static final long serialVersionUID = 1L;

	private String theMessage = null;

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The message to display.
	 */
	public InstallException(String message) {
		// The message is passed to Exception and is also kept in theMessage.
		super(message);
		this.theMessage = message;

		// The message is shown as soon as the exception is constructed, whether or not it is ever
		// thrown.
		if (InstallController.isHeadless()) {
			displayHeadlessException();
		} else {
			displayGraphicalException();
		}
	}

	/**
	 * Constructor.
	 *
	 * @param message
	 *            The message to display.
	 * @param ex
	 *            The exception associated with this error.
	 */
	public InstallException(String message, Exception ex) {
		// The cause's message is appended on a new line and the cause is not kept; ex must not be
		// null. For example, "Copy failed" and "disk full" give "Copy failed\ndisk full".
		this(message + "\n" + ex.getMessage());
	}

	/*
	 * Display this exception headlessly.
	 */
	private void displayHeadlessException() {
		System.out.println("Installer: An exception has occured");
		System.out.println("Installer: " + theMessage);
	}

	/*
	 * Display this exception graphically.
	 */
	private void displayGraphicalException() {
		// The object is created only so that its constructor shows the message.
		@SuppressWarnings("unused")
		InstallShowException exceptionDisplayer = new InstallShowException(theMessage);
	}

}
