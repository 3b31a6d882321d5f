package com.dortaria.diffusion.installer;

/**
 * A representation of an installable component of the product.
 *
 */
public class Installable {

	private String theName;
	private boolean isRequired;
	private boolean isUsedInTest;

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the installable.
	 */
	public Installable(String name) {
		// Required by default and not part of a test installation.
		this(name, true, false);
	}

	/**
	 * Constructor.
	 * 
	 * @param name
	 *            The name of the installable.
	 * @param required
	 *            Whether it is required or not.
	 * @param testInstall
	 *            True if we are installing it in a test installation.
	 */
	public Installable(String name, boolean required, boolean testInstall) {
		// The name is also the map key in Installables and the text used in the install prompt.
		this.theName = name;
		this.isRequired = required;
		this.isUsedInTest = testInstall;
	}

	/**
	 * Get the name of the installable.
	 * 
	 * @return The name.
	 */
	public String getName() {
		return theName;
	}

	/**
	 * Get whether it is required to be installed.
	 * 
	 * @return True if it is required.
	 */
	public boolean isRequired() {
		return isRequired;
	}

	/**
	 * Set whether it is required to be installed.
	 * 
	 * @param required
	 *            True if it is required.
	 */
	public void setRequired(boolean required) {
		// Changes the shared object, so InstallFiles sees the new value.
		this.isRequired = required;
	}

	/**
	 * Get whether it is used in the test installation or not.
	 * 
	 * @return True if it is used in the test installation.
	 */
	public boolean isUsedInTest() {
		return isUsedInTest;
	}

}
