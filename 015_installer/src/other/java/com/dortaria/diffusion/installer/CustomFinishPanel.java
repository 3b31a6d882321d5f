/*
 * Shows a closing page from the HTML resource CustomFinishPanel.html with installer variables
 * expanded. The constructor reuses the inherited editor pane and swaps its link handler, and each
 * activation relabels the quit button and rebuilds the text.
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

@SuppressWarnings("serial")
public class CustomFinishPanel extends HTMLInfoPanel
{
    private final Log log;
    private final Resources resources;
    private final GUIInstallData installData;

    private final JEditorPane textArea;

    public CustomFinishPanel(Panel panel, InstallerFrame parent,
        GUIInstallData installData, Resources resources, Log log)
    {
        super(panel, parent, installData, false, resources, log);
        this.log = log;
        this.resources = resources;
        this.installData = installData;

        // Assumes the inherited panel's first child is a scroll pane whose view is the editor
        // pane; otherwise these casts throw ClassCastException.
        JScrollPane jsp = (JScrollPane) getComponent(0);
        textArea = (JEditorPane) jsp.getViewport().getView();

        // Replace the default hyperlink handling with our own
        textArea.removeHyperlinkListener(
        textArea.getHyperlinkListeners()[0]);
        // The removal above needs at least one listener already registered by the superclass, and
        // only the first one is removed.
        textArea.addHyperlinkListener(new HandleHyperLinks(installData));
    }

    @Override
    public void panelActivate()
    {
        parent.setQuitButtonText(getI18nStringForClass("done"));
        parent.setQuitButtonIcon("done");
        // Clear the cached stream so the new text is loaded
        textArea.getDocument().putProperty("stream", null);

        Variables variables = installData.getVariables();
        // Set before the substitution below so INSTALL_PATH references in the HTML show the path
        // chosen now.
        variables.set("INSTALL_PATH", installData.getInstallPath());
        String rawText = resources.getString("CustomFinishPanel.html");
        String expandedText = variables.replace(rawText);
        textArea.setText(expandedText);
        // Putting the caret at 0 scrolls the view back to the top of the page.
        textArea.setCaretPosition(0);

        log.informUser();
    }
}
