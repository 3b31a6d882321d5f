package com.dortaria.diffusion.installer.gui;

import java.io.File;
import java.io.IOException;

/**
 * Installer event to communicate the file that has been chosen by the user
 * from the file chooser.
 *
 */
public class InstallerFileChosenEvent extends InstallerEvent {

    /**
     *  serialVersionUID identifies a version when serializing.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The file selected by the user as an installable.
     */
    private final File theSelectedFile;

    /**
     * Creates an installer event for the selected file.
     *
     * @param source  The source of the event.
     * @param action  The action associated with the event.
     * @param sel     The selected file.
     */
    public InstallerFileChosenEvent(final Object source,
                                    final int action, final File sel) {
        super(source, action);

        // sel is stored as given. If it is null, getPathOfSelectedFile fails with a
        // NullPointerException.
        theSelectedFile = sel;
    }

    /**
     * @return  The file chosen as an installable.
     */
    public File getSelectedFile() {
        return theSelectedFile;
    }

    /**
     * @return The path of the file chosen as installable.
     */
    public String getPathOfSelectedFile() {
        String path;

        try {
            // Resolving the canonical path removes "." and ".." parts and may touch the file
            // system. If that throws, the path is returned exactly as the user gave it.
            path = theSelectedFile.getCanonicalPath().toString();
        } catch (IOException ex) {
            path = theSelectedFile.getPath();
        }

        return path;
    }
}
