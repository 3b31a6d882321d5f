package com.dortaria.diffusion.installer.util;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/** This is used by the selection widget when choosing licence files */
public class LicenseJChooserFileFilter extends FileFilter {

    /** Constructor */
    public LicenseJChooserFileFilter() {
    }

    @Override
    public boolean accept(File f) {
        // Directories are accepted so the user can still navigate into them.
        if(f.isDirectory()) {
            return true;
        }
        return f.getName().equalsIgnoreCase("licence.lic");
    }

    @Override
    public String getDescription() {
        return "Diffusion Licence File";
    }

}
