/*
 * Runs the welcome stage's prerequisite checks and shows each result as a row in a list. The
 * checks are the Java version, then finding and loading the install jar, then reading its version.
 * process clears and rebuilds the list on every call, stops at the first failed check, and records
 * whether the stage may be passed. The panel is also an installer event listener: an event with
 * action 1 loads and checks a file chosen elsewhere and sets the valid flag directly. Every jar
 * check loads a jar through InstallUtils and then reads the title, vendor or version from
 * InstallController, so each load must come before its read.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallException;
import com.dortaria.diffusion.installer.gui.InstallWizard;
import com.dortaria.diffusion.installer.gui.InstallerEvent;
import com.dortaria.diffusion.installer.gui.InstallerEventListener;
import com.dortaria.diffusion.installer.gui.InstallerFileChosenEvent;
import com.dortaria.diffusion.installer.gui.WelcomeListElement;
import com.dortaria.diffusion.installer.util.InstallUtils;
import com.dortaria.diffusion.installer.util.JavaVersion;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.io.File;
import java.util.List;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

public class WelcomePanel extends StageBasePanel implements InstallerEventListener {

    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * Must stay a Vector: layoutPanel and both addItemToList methods cast it to Vector, and any
     * other List type would throw ClassCastException there.
     */
    private List<WelcomeListElement> theListData = new Vector<WelcomeListElement>();

    @SuppressWarnings("rawtypes")
    private JList theList;

    /**
     * Path of the jar picked by the search or by a file-chosen event. It stays null until one is
     * found, and checkVersion reloads from it.
     */
    private String theInstallFile = null;
    private String theLicenseFile = null;

    /**
     * Starts false, so valid() refuses the stage until a process run or a file-chosen event
     * succeeds.
     */
    private boolean isValid = false;

    /**
     * The listener is registered only after the list exists, because handleEvent writes to it.
     */
    public WelcomePanel(final InstallWizard wizard) {
        super(wizard);

        // Layout panel
        layoutPanel();

        // Register interest in installer events
        InstallController.addListener(this);
    }

    @SuppressWarnings("unchecked")
    private void layoutPanel() {
        // Swing does not watch this Vector for changes, which is why addItemToList calls
        // setListData after every add.
        this.theList = new JList((Vector) this.theListData);
        this.theList.setOpaque(false);
        this.theList.setCellRenderer(new WelcomeListCellRenderer());

        getMainPanel().setLayout(new GridBagLayout());

        final GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.weightx = 0.5;
        gBC.weighty = 0.5;
        gBC.gridx = 0;
        gBC.gridy = 0;

        getMainPanel().add(this.theList, gBC);
    }

    /**
     * A single-space row of type 3 that spaces out groups of messages.
     */
    private void addBlank() {
        this.theListData.add(new WelcomeListElement(" ", 3));
    }

    /**
     * The controller is notified with action 3 before any check runs. A failed Java check leaves
     * only its warning and isValid false.
     */
    @Override
    public void process() {
        // Notify the installer
        InstallController.processEvent(new InstallerEvent(this, 3));

        // Clear list
        this.theListData.clear();
        // clear() alone does not refresh the JList; the next addItemToList call pushes the emptied
        // and refilled contents.
        addBlank();

        // Check that all information is to hand
        this.isValid = false;

        // Report that prereqs are being checked
        addItemToList(" Checking prerequisites:", 3);
        addBlank();

        // Check Java Version
        if (checkJavaVersion()) {
            addBlank();

            // Check for diffusion install zip
            // check the version of diffusion to install - the Version from
            // Manifest and the name of the Zip can be different
            if (checkInstallFile()) {
                addBlank();
                addBlank();

                // Check Version
                if (checkVersion()) {
                    this.isValid = true;
                } else {
                    // Reached only when the install file was found but reloading it failed.
                    addItemToList(" Incorrect Diffusion version.", 2);
                    this.isValid = false;
                }
            }

        }
    }

    /**
     * Reloads the jar at theInstallFile. If loading throws, it adds nothing and returns false;
     * otherwise it adds the version the controller now reports and returns true.
     */
    private boolean checkVersion() {

        try {
            InstallUtils.loadJarFileSystem(new File(this.theInstallFile));
        } catch (final InstallException ex) {
            return false;
        }

        addItemToList("Version " + InstallController.getDiffusionVersion());

        return true;
    }

    /**
     * Each add resets the list data, so the new row shows at once.
     */
    @SuppressWarnings("unchecked")
    private void addItemToList(final String message, final int type) {
        this.theListData.add(new WelcomeListElement(message, type));
        theList.setListData((Vector) this.theListData);
    }

    @SuppressWarnings("unchecked")
    private void addItemToList(final String message) {
        this.theListData.add(new WelcomeListElement(message));
        theList.setListData((Vector) this.theListData);
    }

    /**
     * Branches on how many candidate files the search returns. Exactly one file is loaded and must
     * pass isDiffusionJar. None adds two hint rows. With several, they are loaded in order and the
     * first that passes isDiffusionJar and whose version equals the wizard's installer version
     * wins. For example, with two files where only the second matches, the first is loaded and
     * skipped, and the second returns true.
     */
    private boolean checkInstallFile() {
        addItemToList(" Locating Diffusion install file.", 3);

        final File[] fileArray = InstallUtils.lookForInstallFiles();

        if (fileArray.length == 1) {

            // Assigned before loading, so the error row in the catch below can name the file.
            this.theInstallFile = fileArray[0].getPath();

            try {
                InstallUtils.loadJarFileSystem(fileArray[0]);

                if (!isDiffusionJar()) {
                    addItemToList("Not a Diffusion Jar", 2);
                    return false;
                }

                addItemToList("Found " + this.theInstallFile);

                return true;

            } catch (final InstallException e) {
                e.printStackTrace();
                addItemToList(" Cannot load install file " + this.theInstallFile, 2);
            }

        } else if (fileArray.length == 0) {
            addItemToList(" No file to install found!", 1);
            addItemToList("    Use file menu and select Load install file", 4);
        } else {

            final String installerVersion = getWizard().getInstallerVersion();

            // check all the versions - if one matches the Diffusion version
            // then assume this is the one!

            for (final File file : fileArray) {

                try {
                    InstallUtils.loadJarFileSystem(file);

                    final String diffusionVersion = InstallController.getDiffusionVersion();

                    // The title, vendor and version checked here belong to the file just loaded.
                    // Calling equals on installerVersion means a null jar version just fails to
                    // match.
                    if (isDiffusionJar() && installerVersion.equals(diffusionVersion)) {

                        // same version, so assume this is the version wanted
                        // use this
                        this.theInstallFile = file.getPath();

                        addItemToList("Multiple installations found", 1);
                        addItemToList("Using: " + this.theInstallFile);
                        addItemToList("    Or use file menu and select Load install file", 4);
                        return true;
                    }
                } catch (final InstallException e) {
                    System.err.println("Cannot load JAR file.");
                }
            }

            // theInstallFile keeps its previous value when no candidate matched.
            addItemToList(" More than one possible file to install!", 1);
            addItemToList("    Use file menu and select Load install file", 4);
        }

        return false;
    }

    /**
     * Both values must match the fixed strings exactly, and they are read for whichever jar was
     * loaded last.
     */
    private boolean isDiffusionJar() {
        return (InstallController.getTitle().equals("Diffusion jarball"))
                && (InstallController.getVendor().equals("Push Technology Ltd."));
    }

    /**
     * One license file is recorded and true is returned. Zero adds hint rows. More than one
     * returns false without adding any row.
     */
    private boolean checkLicenseFile() {
        addItemToList("Locating Diffusion license file.", 3);

        final File[] fileArray = InstallUtils.lookForLicenseFile();

        if (fileArray.length == 1) {
            this.theLicenseFile = fileArray[0].getPath();
            addItemToList("Found " + this.theLicenseFile);
            return true;
        } else if (fileArray.length == 0) {
            addItemToList("No license file found!", 1);
            addItemToList("    Use file menu and select Load install file", 4);
        }

        return false;
    }

    /**
     * The returned value comes from a second call to javaVersionCheck, not from the branch taken
     * above.
     */
    private boolean checkJavaVersion() {
        addItemToList("Java Version.", 3);

        final JavaVersion javaVersion = new JavaVersion();

        if (javaVersion.javaVersionCheck()) {
            final String message = "Java Version " + javaVersion.getVersion() + " from " + javaVersion.getVendor();

            addItemToList(message);
        } else {
            // Print Java version warning
            addItemToList("Incorrect Java version must be Java 8", 2);
        }

        return javaVersion.javaVersionCheck();
    }

    @Override
    public boolean valid() {
        return this.isValid;
    }

    /**
     * Handles action 1, a file chosen by the user. Each action code is checked independently, and
     * any other action is ignored.
     */
    @Override
    public void handleEvent(final InstallerEvent ev) {
        // If the chosen file cannot be loaded, the method returns silently, leaving isValid and
        // the list unchanged. On success, checkVersion reloads the same file and appends a version
        // row, then isValid is set to true.
        if (ev.getAction() == 1) {

            try {

                this.theInstallFile = ((InstallerFileChosenEvent) ev).getSelectedFile().getPath();

                InstallUtils.loadJarFileSystem(new File(this.theInstallFile));

            } catch (final InstallException ex) {
                return;
            }

            if (isDiffusionJar()) {
                addItemToList("Installing from file " + ((InstallerFileChosenEvent) ev).getPathOfSelectedFile());
                checkVersion();
                this.isValid = true;
            } else {
                addItemToList("Selected File is not diffusion jar", 2);
                this.isValid = false;
            }
        }

        // Only reports the chosen licence path; nothing is loaded or validated.
        if (ev.getAction() == 2) {
            addItemToList("Installing licence file from file "
                    + ((InstallerFileChosenEvent) ev).getPathOfSelectedFile());
            return;
        }

    }

    /**
     * One JLabel is reused for every row, so each call must reset the text, icon and colour, or
     * values would carry over from the row drawn before. Selection and focus are ignored, and each
     * value is cast to WelcomeListElement.
     */
    @SuppressWarnings("rawtypes")
    private static final class WelcomeListCellRenderer extends JLabel implements ListCellRenderer {

        /**
         * Serial version UID
         */
        private static final long serialVersionUID = 1L;

        @SuppressWarnings("synthetic-access")
        private WelcomeListCellRenderer() {
            super();
            // Non-opaque, so the transparent panels behind the list show through.
            setOpaque(false);
        }

        @Override
        @SuppressWarnings("synthetic-access")
        public Component getListCellRendererComponent(final JList list,
                final Object value,
                final int index,
                final boolean isSelected,
                final boolean cellHasFocus) {
            // Set text
            setText("  " + value.toString());

            // Set icon & foreground
            if (!((WelcomeListElement) value).isStatusMessage()) {
                // Rows that are not status messages get their element's icon in blue. Status rows
                // get no icon and are blue for help messages, black otherwise.
                setIcon(((WelcomeListElement) value).getIcon());
                setForeground(Color.blue);
            } else {
                setIcon(null);

                if (((WelcomeListElement) value).isHelpMessage()) {
                    setForeground(Color.blue);
                } else {
                    setForeground(Color.black);
                }
            }

            return this;
        }
    }
}
