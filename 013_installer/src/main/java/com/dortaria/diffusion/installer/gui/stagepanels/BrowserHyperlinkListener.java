/*
 * Opens an activated link in the desktop's default browser, converting its URL with toURI because
 * Desktop.browse takes a URI.
 */
package com.dortaria.diffusion.installer.gui.stagepanels;

import com.dortaria.diffusion.installer.gui.InstallShowException;

import java.awt.Desktop;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * Opens an activated hyperlink of the welcome page in the desktop's browser.
 */
public class BrowserHyperlinkListener implements HyperlinkListener {

    public void hyperlinkUpdate(final HyperlinkEvent event) {
        if (event.getEventType() != HyperlinkEvent.EventType.ACTIVATED || event.getURL() == null) {
            return;
        }
        try {
            Desktop.getDesktop().browse(event.getURL().toURI());
        }
        catch (Exception ex) {
            // Catches any failure of toURI or browse, such as a desktop without browse support,
            // and reports it with the link.
            new InstallShowException("Cannot open " + event.getURL(), ex);
        }
    }
}
