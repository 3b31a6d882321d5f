package com.dortaria.diffusion.installer.util;

import java.io.File;
import java.io.FileFilter;

/** Used to find installation files in a directory */
public class InstallFileFilter implements FileFilter {

    /** Constructor */
    public InstallFileFilter() {
    }

    /**
     * Accepts files whose names look like distribution jar files
     * @param pathname the file to test
     * @return true if the file is an install file
     */
    public boolean accept(File pathname) {
        return pathname.isFile() && InstallUtils.isInstallFile(pathname.getName());
    }
}
