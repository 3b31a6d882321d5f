package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.gui.InstallFrame;
import com.dortaria.diffusion.installer.gui.InstallerEvent;
import com.dortaria.diffusion.installer.gui.InstallerEventListener;
import com.dortaria.diffusion.installer.jarfs.JarFS;

import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFrame;

/**
 * Stores any data that is shared between classes/GUI components.
 *
 */
public final class InstallController {

	/**
	 * Defaults set system property name.
	 */
	public static final String INSTALLER_DEFAULTS_PROP = "com.dortaria.diffusion.installer.useDefaults";

	/**
	 * Test installation system property name.
	 */
	public static final String INSTALLER_TEST_PROP = "com.dortaria.diffusion.installer.testInstallation";

	/**
	 * Installation directory system property name.
	 */
	public static final String INSTALLER_DIR_PROP = "com.dortaria.diffusion.installer.dir";

	// The single instance of this class
	private static InstallControllerImpl theInstance = new InstallControllerImpl();

	/*
	 * Prevent instantiation of this class
	 */
	private InstallController() {
		// All state lives in the single InstallControllerImpl; this class only forwards static
		// calls to it.
		super();
	}

	/**
	 * Add a listener to listen to the installer events.
	 *
	 * @param listener
	 *            The listener instance.
	 */
	public static void addListener(InstallerEventListener listener) {
		theInstance.addListener(listener);
	}

	/**
	 * Remove listener listening to the installer events.
	 *
	 * @param listener
	 *            The listener instance.
	 */
	public static void removeListener(InstallerEventListener listener) {
		theInstance.removeListener(listener);
	}

	/**
	 * Process an event.
	 *
	 * @param ev
	 *            The event to process.
	 */
	public static void processEvent(InstallerEvent ev) {
		theInstance.processEvent(ev);
	}

	/**
	 * Set the instance frame.
	 *
	 * @param frame
	 *            The frame to set
	 */
	public static void setFrame(InstallFrame frame) {
		theInstance.setFrame(frame);
	}

	/**
	 * Get the instance frame.
	 *
	 * @return The instance frame
	 */
	public static JFrame getFrame() {
		// Null until setFrame has been called. The frame is passed in as an InstallFrame but
		// handed out only as a JFrame.
		return theInstance.getFrame();
	}

	/**
	 *
	 * Get whether this is a headless installation or not.
	 *
	 * @return True if headless, otherwise false.
	 */
	public static boolean isHeadless() {
		// Not stored by the controller: each call asks AWT, so the result follows
		// java.awt.headless or whether a display is available.
		return GraphicsEnvironment.isHeadless();
	}

	/**
	 * Get whether to use default values for the installation. This disables
	 * interaction with the user during the installation process if set to true.
	 * 
	 * @return True if we are not to ask the user questions during the
	 *         installation process.
	 */
	public static boolean useDefaults() {
		// Boolean.getBoolean is true only when the property is present and equals "true", ignoring
		// case. Absent, "yes" or "1" all give false.
		return Boolean.getBoolean(INSTALLER_DEFAULTS_PROP);
	}

	/**
	 * Get whether to perform a test installation or not.
	 * 
	 * @return True if performing a test installation, otherwise false.
	 */
	public static boolean isTestInstall() {
		// Same rule as useDefaults: only a property value of "true" (any case) turns on the test
		// installation.
		return Boolean.getBoolean(INSTALLER_TEST_PROP);
	}

	/**
	 * Get the JarFS.
	 *
	 * @return The JarFS
	 */
	public static JarFS getJarFileSystem() {
		// Null until setJarFileSystem has been called.
		return theInstance.getJarFileSystem();
	}

	/**
	 * Set the new JarFS (resets anything that might have changed).
	 *
	 * @param jarFileSystem
	 *            The JarFS to set
	 */
	public static void setJarFileSystem(JarFS jarFileSystem) {
		// Also reloads the version, title, vendor and product directory from the JAR manifest.
		// Those getters return null until this has run.
		theInstance.setJarFileSystem(jarFileSystem);
	}

	/**
	 * Set the installation directory.
	 *
	 * @param installDir
	 *            The install directory to set
	 */
	public static void setInstallDir(String installDir) {
		theInstance.setInstallDir(installDir);
	}

	/**
	 * Get the installation directory.
	 *
	 * @return The install directory
	 */
	public static String getInstallDir() {
		// Returns an empty string, not null, until setInstallDir has been called.
		return theInstance.getInstallDir();
	}

	/**
	 * Get whether this is a Unix system.
	 * 
	 * @return True if unix, otherwise false.
	 */
	public static boolean isUNIX() {
		// Decided once, when the shared instance is created, from the file separator.
		return theInstance.isUNIX();
	}

	/**
	 * Get the Diffusion version.
	 * 
	 * @return The Diffusion version.
	 */
	public static String getDiffusionVersion() {
		return theInstance.getDiffusionVersion();
	}

	/**
	 * Get the product title.
	 * 
	 * @return The product title.
	 */
	public static String getTitle() {
		return theInstance.getTitle();
	}

	/**
	 * Get the vendor.
	 * 
	 * @return The vendor.
	 */
	public static String getVendor() {
		return theInstance.getVendor();
	}

	/**
	 * Get the list of installable instances.
	 *
	 * @return The list of installables
	 */
	public static Installables getInstallables() {
		// Always the same object, so required flags set here are seen by every caller.
		return theInstance.getInstallables();
	}

	/**
	 * Set the licence file.
	 * 
	 * @param licenseFile
	 *            The licence file to set.
	 */
	public static void setLicenseFile(File licenseFile) {
		theInstance.setLicenseFile(licenseFile);
	}

	/**
	 * Get the licence file.
	 * 
	 * @return The licence file.
	 */
	public static File getLicenseFile() {
		return theInstance.getLicenseFile();
	}

	/**
	 * Get the product directory.
	 * 
	 * @return The product directory.
	 */
	public static String getProductDirectory() {
		// Null until setJarFileSystem has run. Otherwise it is "Diffusion" plus the manifest
		// Version, e.g. "4.6.3" gives "Diffusion4.6.3".
		return theInstance.getProductDirectory();
	}

}
