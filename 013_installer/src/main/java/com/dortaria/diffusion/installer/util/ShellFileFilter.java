package com.dortaria.diffusion.installer.util;

import java.io.File;
import java.io.FileFilter;

/** Used to select shell scripts */
public class ShellFileFilter implements FileFilter {

    /** Constructor */
    public ShellFileFilter() {
    }

    /**
     * Accepts .sh files
     * @param pathname the file to test
     * @return true if the file is a shell script
     */
    public boolean accept(File pathname) {
        final String name = pathname.getName();
        // The suffix match is case sensitive, so "run.SH" is not selected.
        if(name.endsWith(".sh")) {
            return true;
        }
        return false;
    }
}
