/*
 * Shows the installer's final screen as HTML, with links that open folders. The constructor builds
 * the HTML info panel and finds its editor pane. It then swaps the pane's first hyperlink listener
 * for a HandleHyperLinks, so links go through the folder and browser handling instead. On each
 * activation, panelActivate relabels the quit button. It also stores the install path as
 * INSTALL_PATH, expands the "CustomFinishPanel.html" resource with it, and shows the result. A new
 * text is built on every activation, so a changed install path shows up.
 */
package com.dortaria.diffusion.installer;

import com.izforge.izpack.api.data.Panel;
import com.izforge.izpack.api.data.Variables;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.gui.log.Log;
import com.izforge.izpack.installer.data.GUIInstallData;
import com.izforge.izpack.installer.gui.InstallerFrame;
import com.izforge.izpack.panels.htmlinfo.HTMLInfoPanel;

import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

/**
 * 'Finish' panel.
 * 
 * <p>Displays the HTML text from the resources, with links that open the
 * installation, 'bin' and 'logs' directories.</p>
 */
public class CustomFinishPanel extends HTMLInfoPanel
{
    private final Log log;
    private final Resources resources;
    private final GUIInstallData installData;
    private final JEditorPane textArea;

    public CustomFinishPanel(
            Panel panel,
            InstallerFrame parent,
            GUIInstallData installData,
            Resources resources,
            Log log)
    {
        super(panel, parent, installData, "CustomFinishPanel", false, resources, log);
        this.log = log;
        this.resources = resources;
        this.installData = installData;
        // The casts assume the first child is a scroll pane wrapping a JEditorPane. A different
        // layout from the superclass would throw ClassCastException here.
        JScrollPane jsp = (JScrollPane) getComponent(0);
        textArea = (JEditorPane) jsp.getViewport().getView();
        // Assumes at least one listener is already registered. Only the one at index 0 is removed,
        // so any others would stay and also receive link events.
        textArea.removeHyperlinkListener(textArea.getHyperlinkListeners()[0]);
        textArea.addHyperlinkListener(new HandleHyperLinks(installData));
    }

    @Override
    public void panelActivate()
    {
        // Shows the class's localized "done" text and icon on the quit button, since leaving is
        // the only step left.
        parent.setQuitButtonText(getI18nStringForClass("done"));
        parent.setQuitButtonIcon("done");

        // Refresh the text field
        textArea.getDocument().putProperty("stream", null);

        // Substitute variables
        Variables variables = installData.getVariables();
        // Set before replace so that references to INSTALL_PATH in the HTML show the current path.
        variables.set("INSTALL_PATH", installData.getInstallPath());

        String rawText = resources.getString("CustomFinishPanel.html");
        String expandedText = variables.replace(rawText);

        // Set the HTML
        textArea.setText(expandedText);
        // Scrolls back to the top, since the caret would otherwise stay where setText left it.
        textArea.setCaretPosition(0);

        // Inform the user of any logged messages
        log.informUser();
    }
}
