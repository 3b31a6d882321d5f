/*
 * Shared constants for the install jar's file name prefix and extension and for the license file
 * name.
 */
package com.dortaria.diffusion.installer;

public interface InstallerConstants {
	public final static String INSTALL_FILE_PREFIX    = "Diffusion";
	public final static String INSTALL_FILE_EXTENSION = ".jar";
	public final static String LICENCE_PROPERTIES_FILE = "licence.lic";
}
