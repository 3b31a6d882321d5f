package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallProperties;
import com.dortaria.diffusion.installer.util.InstallUtils;

import java.awt.BorderLayout;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;

/**
 * The installer's window: the menu bar, the title graphics, the wizard's stages and the
 * status bar.
 */
public class InstallFrame extends JFrame {

    private static final long serialVersionUID = 1L;

    /**
     * Builds and shows the window, then starts the wizard at its first stage.
     * @param properties the installer properties.
     */
    public InstallFrame(final InstallProperties properties) {
        super("Diffusion Installer " + properties.getReleaseString());
        InstallController.setFrame(this);

        final InstallWizard wizard = new InstallWizard(properties.getReleaseString());

        setIconImage(InstallUtils.loadInstallImage("ProductLogo16.png"));
        setJMenuBar(new InstallMenuBar(properties));
        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(new HeaderPanel(), BorderLayout.NORTH);
        getContentPane().add(wizard.getMainPanel(), BorderLayout.CENTER);
        getContentPane().add(new InstallStatusBar(), BorderLayout.SOUTH);

        // Closing the window is the same as the quit action: ignored once the install is done.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(final WindowEvent e) {
                wizard.quitActionPerformed();
            }
        });

        pack();
        setLocationRelativeTo(null);
        setVisible(true);
        wizard.start();
    }
}
