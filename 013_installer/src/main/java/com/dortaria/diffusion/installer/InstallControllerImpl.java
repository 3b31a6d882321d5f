package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.gui.InstallFrame;
import com.dortaria.diffusion.installer.gui.InstallerEvent;
import com.dortaria.diffusion.installer.gui.InstallerEventListener;
import com.dortaria.diffusion.installer.jarfs.JarFS;

import java.io.File;
import java.util.List;
import java.util.Vector;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

import javax.swing.JFrame;

/**
 * Stores any data that is shared between classes/GUI components.
 *
 */
class InstallControllerImpl {

	private JarFS theJarFileSystem = null;
	private JFrame theFrame = null;
	/**
	 * Starts as an empty string rather than null.
	 */
	private String theInstallDir = "";
	private boolean isUnix = false;
	private String theDiffusionVersion = null;
	private String theTitle = null;
	private String theVendor = null;
	private final Installables theInstallables;
	private File theLicenseFile = null;
	private String theProductDirectory = null;
	private final List<InstallerEventListener> theListeners;

	/*
	 * Detects the platform and creates the installables and listener list.
	 */
	InstallControllerImpl() {
		super();
		// Any platform whose file separator is "/" counts as Unix; Windows uses "\".
		if (System.getProperty("file.separator").equals("/")) {
			isUnix = true;
		}
		theInstallables = new Installables();
		// A Vector, and every listener method is synchronized on this instance, so registering
		// from another thread waits until an event has been delivered to all listeners.
		theListeners = new Vector<InstallerEventListener>();
	}

	/**
	 * Add a listener to listen to the installer events.
	 *
	 * @param listener
	 *            The listener instance.
	 */
	synchronized void addListener(InstallerEventListener listener) {
		theListeners.add(listener);
	}

	/**
	 * Remove listener listening to the installer events.
	 *
	 * @param listener
	 *            The listener instance.
	 */
	synchronized void removeListener(InstallerEventListener listener) {
		theListeners.remove(listener);
	}

	/**
	 * Process an event.
	 *
	 * @param ev
	 *            The event to process.
	 */
	synchronized void processEvent(InstallerEvent ev) {
		// Listeners run in registration order on the caller's thread, with the lock held. Adding
		// or removing a listener from inside handleEvent changes the list during iteration and
		// throws ConcurrentModificationException.
		for (InstallerEventListener listener : theListeners) {
			listener.handleEvent(ev);
		}
	}

	/**
	 * Set the instance frame.
	 *
	 * @param frame
	 *            The frame to set
	 */
	void setFrame(InstallFrame frame) {
		this.theFrame = frame;
	}

	/**
	 * Get the instance frame.
	 *
	 * @return The instance frame
	 */
	JFrame getFrame() {
		return theFrame;
	}

	/**
	 * Get the JarFS.
	 *
	 * @return The JarFS
	 */
	JarFS getJarFileSystem() {
		return theJarFileSystem;
	}

	/**
	 * Set the new JarFS (resets anything that might have changed).
	 *
	 * @param jarFileSystem
	 *            The JarFS to set
	 */
	void setJarFileSystem(JarFS jarFileSystem) {
		// The new JarFS is stored before the manifest is read, so it is kept even if reading
		// fails.
		this.theJarFileSystem = jarFileSystem;

		try {
			// If the manifest cannot be read, the error is printed and the previous version,
			// title, vendor and product directory stay as they were.
			Manifest manifest = theJarFileSystem.getManifest();
			Attributes attrs = manifest.getMainAttributes();
			theDiffusionVersion = attrs.getValue("Version");
			// getValue gives null for an absent attribute; otherwise, e.g., Version "5.1" gives
			// "Diffusion5.1".
			theProductDirectory = "Diffusion" + theDiffusionVersion;
			theTitle = attrs.getValue("Title");
			theVendor = attrs.getValue("Vendor");
		} catch (InstallException ex) {
			System.err.println(ex);
		}

	}

	/**
	 * Set the installation directory.
	 *
	 * @param installDir
	 *            The install directory to set
	 */
	void setInstallDir(String installDir) {
		this.theInstallDir = installDir;
	}

	/**
	 * Get the installation directory.
	 *
	 * @return The install directory
	 */
	String getInstallDir() {
		return theInstallDir;
	}

	/**
	 * Get whether this is a Unix system.
	 * 
	 * @return True if unix, otherwise false.
	 */
	boolean isUNIX() {
		return isUnix;
	}

	/**
	 * Get the Diffusion version.
	 * 
	 * @return The Diffusion version.
	 */
	String getDiffusionVersion() {
		return theDiffusionVersion;
	}

	/**
	 * Get the product title.
	 * 
	 * @return The product title.
	 */
	String getTitle() {
		return theTitle;
	}

	/**
	 * Get the product vendor.
	 * 
	 * @return The product vendor.
	 */
	String getVendor() {
		return theVendor;
	}

	/**
	 * Get the list of installable instances.
	 *
	 * @return The list of installables
	 */
	Installables getInstallables() {
		return theInstallables;
	}

	/**
	 * Set the licence file.
	 * 
	 * @param licenseFile
	 *            The licence file to set.
	 */
	void setLicenseFile(File licenseFile) {
		this.theLicenseFile = licenseFile;
	}

	/**
	 * Get the licence file.
	 * 
	 * @return The licence file.
	 */
	File getLicenseFile() {
		return theLicenseFile;
	}

	/**
	 * Get the product directory.
	 * 
	 * @return The product directory.
	 */
	String getProductDirectory() {
		return theProductDirectory;
	}

}
