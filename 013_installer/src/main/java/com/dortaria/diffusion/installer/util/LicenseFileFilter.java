package com.dortaria.diffusion.installer.util;

import java.io.File;
import java.io.FileFilter;

/** Used to find licence files in a directory */
public class LicenseFileFilter implements FileFilter {

    /** Constructor */
    public LicenseFileFilter() {
    }

    /**
     * Accepts licence.lic files, ignoring case
     * @param pathname the file to test
     * @return true if the file is a licence file
     */
    public boolean accept(File pathname) {
        return pathname.isFile() && pathname.getName().equalsIgnoreCase("licence.lic");
    }
}
