/*
 * Shows the product logo only for a file named licence.lic, in any letter case; null leaves
 * directories and other files with the chooser's default icon.
 */
package com.dortaria.diffusion.installer.util;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/** Display the Diffusion logo when searching for licence files */
public class LicenseFileView extends FileView {

    @Override
    public Icon getIcon(File file) {
        // Tested before the name, so a directory called licence.lic still gets its folder icon.
        if(file.isDirectory()) {
            return null;
        }

        if(file.getName().equalsIgnoreCase("licence.lic")) {
            return InstallUtils.loadInstallImageIcon("ProductLogo16.png");
        }
        return null;
    }
}
