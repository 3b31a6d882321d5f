package com.dortaria.diffusion.installer.gui.base;

import com.dortaria.diffusion.installer.util.InstallUtils;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;

import javax.swing.JPanel;

/**
 * A panel that paints an installer image, stretched to its size, behind its components.
 */
public class JPanelWithBackground extends JPanel {

    private static final long serialVersionUID = 1L;

    private final Image theImage;

    /**
     * @param imageName name of the installer image to paint.
     * @param layout the layout of the panel.
     */
    public JPanelWithBackground(final String imageName, final LayoutManager layout) {
        super(layout);
        theImage = InstallUtils.loadInstallImage(imageName);
    }

    @Override
    protected void paintComponent(final Graphics g) {
        super.paintComponent(g);
        g.drawImage(theImage, 0, 0, getWidth(), getHeight(), this);
    }
}
