/*
 * White banner panel holding one label with an image loaded by name through InstallUtils. It is
 * built as soon as the panel is constructed, with no other state. This is the title graphic the
 * installer window shows at the top, and nothing in it changes after construction.
 */
package com.dortaria.diffusion.installer.gui;

import com.dortaria.diffusion.installer.util.InstallUtils;

import java.awt.Color;
import java.awt.GridBagConstraints;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * 
 * The install title graphics panel
 * 
 *
 */
public class HeaderPanel extends JPanel {

    private  static final long serialVersionUID = 1L;

    public HeaderPanel() {
        super();

        layoutGui();
    }

    //////////////////////////////////////////////////////////////////
    private void layoutGui() {

        setBackground(Color.white);

        GridBagConstraints gBC = new GridBagConstraints();
        gBC.gridx      = 0;
        gBC.gridy      = 0;
        gBC.weightx    = 1.0;
        gBC.weighty    = 0.0;
        gBC.insets     = new Insets(2, 2, 2, 2);
        gBC.fill       = GridBagConstraints.NONE;
        gBC.anchor     = GridBagConstraints.CENTER;
        JLabel imgLabel = new JLabel(InstallUtils.loadInstallImageIcon("diffusion_installer.gif"));
        add(imgLabel, gBC);
    }
}
