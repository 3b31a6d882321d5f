/*
 * Runs the file installation on a background thread and shows its console output, a progress bar
 * and a closing welcome page. process() calls install(), which removes the wizard navigation,
 * routes System.out and System.err into the text area and starts an InstallerTask. The task drives
 * InstallFiles with this panel as its progress listener. When the copy succeeds, the task switches
 * the text area to HTML on the event thread and sets hasFinished, which is what valid() reports.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallException;
import com.dortaria.diffusion.installer.InstallFiles;
import com.dortaria.diffusion.installer.Installer;
import com.dortaria.diffusion.installer.gui.InstallShowException;
import com.dortaria.diffusion.installer.gui.InstallWizard;
import com.dortaria.diffusion.installer.util.ConsoleTextArea;
import com.dortaria.diffusion.installer.util.StreamGobbler;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.io.File;
import java.io.IOException;

import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.text.html.HTMLEditorKit;

/**
 * Installation in progress Panel
 */

public class InstallPanel extends StageBasePanel {
    private static final long serialVersionUID = 1L;

    private ConsoleTextArea theTextArea;
    private JProgressBar progressBar;
    /**
     * Guards install() so that entering the stage again does not start a second installation.
     */
    private boolean isInstalled = false;
    private JScrollPane scrollPane;
    /**
     * Written on the event thread once the welcome page is shown and read through valid();
     * volatile keeps the flag visible across threads.
     */
    private volatile boolean hasFinished = false;

    public InstallPanel(InstallWizard aWizard)
    {
        super(aWizard);
        layoutPanel();
    }

    /**
     * Draws the panel, called during construction
     */
    private void layoutPanel() {
        theTextArea = new ConsoleTextArea();
        theTextArea.setEditable(false);
        theTextArea.setOpaque(false);
        theTextArea.setMargin(new Insets(10, 10, 10, 10));

        getMainPanel().setLayout(new GridBagLayout());
        GridBagConstraints gBC = new GridBagConstraints();
        gBC.fill = GridBagConstraints.BOTH;
        gBC.anchor = GridBagConstraints.CENTER;
        gBC.weightx = 1.0;
        gBC.weighty = 1.0;
        gBC.gridx = 0;
        gBC.gridy = 0;

        scrollPane = new JScrollPane(theTextArea);
        scrollPane.setOpaque(false);
        scrollPane.getViewport().setOpaque(false);

        getMainPanel().add(scrollPane, gBC);

        // progress bar

        gBC.fill = GridBagConstraints.HORIZONTAL;
        gBC.weighty = 0.0;
        gBC.gridy++;

        progressBar = new JProgressBar();
        progressBar.setStringPainted(true);

        getMainPanel().add(progressBar, gBC);
    }

    /**
     * Perform the install
     */
    private void install() {
        if (!isInstalled) {

            getWizard().removeNavigationButtons();
            getWizard().setOkToQuit();

            theTextArea.setText("Installing....\n");

            InstallController.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

            getMainPanel().invalidate();
            getMainPanel().repaint();

            Thread aThread;

            aThread = new Thread(new InstallerTask(this));
            aThread.setPriority(Thread.MIN_PRIORITY);

            // From here on, anything printed to the standard streams lands in the text area,
            // normal output in black and errors in red. If creating a gobbler throws an
            // IOException, any redirection not yet done is skipped and that stream keeps its
            // previous target.
            try {
                StreamGobbler inputGobbler = new StreamGobbler(theTextArea, Color.black);
                System.setOut(inputGobbler.getPrintStream());
                inputGobbler.setDaemon(true);
                inputGobbler.start();

                StreamGobbler errGobbler = new StreamGobbler(theTextArea, Color.red);
                System.setErr(errGobbler.getPrintStream());
                errGobbler.setDaemon(true);
                errGobbler.start();
            }
            catch (IOException ignore) {
            }

            // The task starts only after the streams are redirected, so its output is captured
            // from its first line.
            aThread.start();

            isInstalled = true;

        }
    }

    /**
     * Oversimplified Installation Class
     * Extracts the files and does some substitutions
     */
    private class InstallerTask implements Runnable {

        InstallPanel pannel;
        public InstallerTask(InstallPanel pannel) {
            this.pannel = pannel;
        }

        public void run() {
            try {
                InstallController.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));

                InstallFiles installer  = new InstallFiles();
                installer.setProgressListener(pannel);
                installer.installServer();

                try {
                    Thread.sleep(500); // just so we can see the bar at 100%
                } catch (InterruptedException ignore) { }


                // Builds the start-script path shown on the welcome page. For example, install dir
                // /opt and product directory Diffusion give /opt/Diffusion/bin/diffusion.sh on
                // UNIX and diffusion.bat otherwise. On Windows, new File() turns the slashes into
                // the platform separator.
                String commandLine = new File(String.format("%s/%s/bin/diffusion.%s",
                        InstallController.getInstallDir(),
                        InstallController.getProductDirectory(),
                        InstallController.isUNIX() ? "sh" : "bat")).toString();
                String welcomeHTML = Installer.loadResource("welcome.html");
                welcomeHTML = welcomeHTML.replace("${command.line}", commandLine);

                final String page = welcomeHTML;
                // Swing components are changed only on the event thread. hasFinished is set there
                // after the page is in place, so valid() turns true only once the welcome page is
                // showing.
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        theTextArea.setEditorKit(new HTMLEditorKit());
                        theTextArea.setText(page);
                        theTextArea.addHyperlinkListener(new BrowserHyperlinkListener());
                        hasFinished = true;
                    }
                });
            }
            catch (InstallException ex) {
                // On failure the error is shown and hasFinished stays false, so valid() keeps the
                // wizard on this stage.
                new InstallShowException("Problem installing files", ex);
                return;
            }
            finally {
                // Runs on success, on failure and on any unchecked exception, restoring the cursor
                // that was switched to waiting.
                InstallController.getFrame().setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
    }

    /**
     * May be called off the event thread, so the value is handed to the event thread before it
     * touches the bar. With the bar's default range of 0 to 100, a value of 50 shows half done.
     */
    public void updateProgress(final int value){
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                progressBar.setValue(value);
            }
        });
    }


    /**
     * Initiates installation
     */
    @Override
    public void process() {
        install();
    }

    public boolean valid()
    {
        return hasFinished;
    }
}
