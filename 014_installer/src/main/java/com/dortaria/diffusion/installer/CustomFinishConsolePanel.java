/*
 * Shows the installer's finishing text on the console. getText puts the chosen install path into
 * the INSTALL_PATH variable, then loads the "CustomFinishPanel.text" resource and expands its
 * variable references, so the path appears in the text. promptEndPanel is overridden so the panel
 * ends without asking for further input.
 */
package com.dortaria.diffusion.installer;

import com.izforge.izpack.api.data.InstallData;
import com.izforge.izpack.api.data.Variables;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.installer.console.AbstractTextConsolePanel;
import com.izforge.izpack.installer.console.ConsolePanel;
import com.izforge.izpack.installer.panel.PanelView;
import com.izforge.izpack.util.Console;

/**
 * Console version of {@link CustomFinishPanel}.
 */
public class CustomFinishConsolePanel extends AbstractTextConsolePanel
{
    private final Resources resources;
    private final InstallData installData;

    public CustomFinishConsolePanel(
            PanelView<ConsolePanel> panel,
            final InstallData installData,
            final Resources resources)
    {
        super(panel);
        this.installData = installData;
        this.resources = resources;
    }

    @Override
    public String getText()
    {
        Variables variables = installData.getVariables();
        // This must run before replace below, or references to INSTALL_PATH in the text would not
        // show the path chosen in this run.
        variables.set("INSTALL_PATH", installData.getInstallPath());

        String rawText = resources.getString("CustomFinishPanel.text");
        return variables.replace(rawText);
    }

    @Override
    protected boolean promptEndPanel(InstallData data, Console console)
    {
        // Returns true without reading from the console, so no end-of-panel prompt is shown.
        return true;
    }
}
