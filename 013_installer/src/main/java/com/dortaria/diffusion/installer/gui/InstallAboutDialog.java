/*
 * Modal About dialog owned by the controller's main frame. It shows a logo above a centered web
 * address on a white, bevelled panel, with the release string in the title. The constructor builds
 * the content and adds a close handler that only hides the dialog. It packs last so the size fits
 * the content. It never shows itself, so callers must call setVisible and later dispose it.
 */
package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.InstallController;
import com.dortaria.diffusion.installer.InstallProperties;
import com.dortaria.diffusion.installer.util.InstallUtils;

import java.awt.Color;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class InstallAboutDialog extends JDialog {
    private  static final long serialVersionUID = 1L;

    public InstallAboutDialog(InstallProperties properties) {
        super(InstallController.getFrame(), true);

        layoutGui();
        addEventListeners();

        setResizable(false);

        setBackground(Color.white);
        setTitle("Installer " + properties.getReleaseString());       
        setLocationRelativeTo(InstallController.getFrame());
        pack();
    }

    //////////////////////////////
    private void layoutGui() {
        Container cp     = getContentPane();
        JPanel panel  = new JPanel();
        GridBagConstraints gBC = new GridBagConstraints();

        panel.setBorder(BorderFactory.createLoweredBevelBorder());      
        panel.setLayout(new GridBagLayout());
        panel.setBackground(Color.white);

        gBC.insets     = new Insets(2, 2, 2, 2);
        gBC.anchor     = GridBagConstraints.NORTHWEST;
        gBC.weightx    = .5;
        gBC.weighty    = .5;

        // The logo goes in the top cell, anchored top-left with half weight each way.
        gBC.gridx = 0; gBC.gridy = 0;

        panel.add( new JLabel(InstallUtils.loadInstallImageIcon("PushLogo.png")), gBC);

        gBC.gridheight = 1;
        gBC.weightx    = 1.0;
        gBC.weighty    = 0.0;
        gBC.anchor     = GridBagConstraints.CENTER;

        // The address goes one row down; weighty 0 keeps spare height in the logo row.
        gBC.gridy = gBC.gridy + 1;
        panel.add( new JLabel("www.installer-vendor.example", JLabel.CENTER), gBC);
        cp.add(panel);
    }

    /////////////////////////////////
    private void addEventListeners() {
        addWindowListener(new WindowAdapter() {
            // Only hides the dialog; the caller that showed it gets control back and disposes it.
            public void windowClosing(WindowEvent evt) { setVisible(false); }
        }); 
    }
}
