package com.dortaria.diffusion.base.gui;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;
import javax.swing.JFrame;

/**
 * Helpers shared by the GUI tools.
 */
public final class BaseUtils {

    private BaseUtils() {
    }

    /**
     * Loads an image icon shipped beside this class.
     * 
     * @param name
     *            the file name of the image
     * @return the icon, or null if no such image is shipped
     */
    public static ImageIcon loadImageIcon(String name) {
        URL url = BaseUtils.class.getResource(name);
        if (url == null) {
            return null;
        }
        return new ImageIcon(url);
    }

    /**
     * Loads an image shipped beside this class.
     * 
     * @param name
     *            the file name of the image
     * @return the image, or null if no such image is shipped
     */
    public static Image loadImage(String name) {
        ImageIcon icon = loadImageIcon(name);
        if (icon == null) {
            return null;
        }
        return icon.getImage();
    }

    /**
     * Centres a frame on the screen.
     * 
     * @param frame
     *            the frame to position
     */
    public static void positionFrame(JFrame frame) {
        Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension size = frame.getSize();
        size.height = Math.min(size.height, screen.height);
        size.width = Math.min(size.width, screen.width);
        frame.setLocation(
            (screen.width - size.width) / 2,
            (screen.height - size.height) / 2);
    }
}
