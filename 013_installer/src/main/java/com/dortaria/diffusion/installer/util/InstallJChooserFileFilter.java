package com.dortaria.diffusion.installer.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** This is used by the selection widget when choosing installation files */
public class InstallJChooserFileFilter extends FileFilter {

    /** Constructor */
    public InstallJChooserFileFilter() {
    }

    @Override
    public boolean accept(File f) {
        // Directories are accepted so the user can still navigate into them.
        if(f.isDirectory()) {
            return true;
        }
        return InstallUtils.isInstallFile(f.getName());
    }

    @Override
    public String getDescription() {
        return "Diffusion Install File";
    }

}
