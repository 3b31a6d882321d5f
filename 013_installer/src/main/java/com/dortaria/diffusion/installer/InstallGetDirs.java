/*
 * Resolves the install directory once, when constructed, and stores it in InstallController. A
 * test install takes the default without asking; otherwise the user is prompted with the default
 * offered.
 */
package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.util.InstallUtils;

/**
 * Get directory entries.
 *
 */
public class InstallGetDirs {

	private String theInstallDir = null;

	/**
	 * Constructor.
	 */
	public InstallGetDirs() {
		try {
			if (InstallController.isTestInstall()) {
				theInstallDir = getDefaultInstallDirectory();
			} else {
				theInstallDir = InstallUtils.getInputWithDefaultValue("Enter install directory",
						getDefaultInstallDirectory());
			}
			InstallController.setInstallDir(theInstallDir);
		} catch (InstallException ex) {
			// Exits the process. The InstallException constructor has already shown the message.
			System.exit(1);
		}
	}

	/*
	 * Get the default install directory.
	 */
	private String getDefaultInstallDirectory() {
		// Uses the installer dir system property if it is set, otherwise the JVM's working
		// directory.
		return System.getProperty(InstallController.INSTALLER_DIR_PROP, System.getProperty("user.dir"));
	}

}
