/*
 * Shows the product logo for files that InstallUtils.isInstallFile accepts; returning null leaves
 * every other file with the chooser's default icon.
 */
package com.dortaria.diffusion.installer.util;

import java.io.File;

import javax.swing.Icon;
import javax.swing.filechooser.FileView;

/** Display the Diffusion logo when searching for installation files */
public class InstallFileView extends FileView {
    @Override
    public Icon getIcon(File file) {
        // Checked first, so a folder named like an install jar keeps its folder icon.
        if(file.isDirectory()) {
            return null;
        }
        if(InstallUtils.isInstallFile(file.getName())) {
            return InstallUtils.loadInstallImageIcon("ProductLogo16.png");
        }
        return null;
    }
}
