/*
 * Builds IzPack install data for the current platform with a fixed install path, reads resources
 * from the installer's IzPack resource folder, and checks both the console finish text and the
 * link handling. HandleHyperLinks gets two callbacks, one collecting URLs to browse and one
 * collecting paths to open, so no browser or file manager starts.
 */
package com.dortaria.diffusion.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.izforge.izpack.api.data.AutomatedInstallData;
import com.izforge.izpack.api.resource.Resources;
import com.izforge.izpack.core.data.DefaultVariables;
import com.izforge.izpack.core.resource.AbstractResources;
import com.izforge.izpack.util.Platforms;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.HyperlinkEvent;

import org.junit.jupiter.api.Test;

/**
 * The finish page of the IzPack installer, with the installer's own resources: the text names
 * the chosen folder, and its links open the installed folders.
 */
class CustomFinishPanelTest {

    @Test
    void finishPageNamesAndOpensTheInstalledFolders() throws Exception {
        final AutomatedInstallData installData =
            new AutomatedInstallData(new DefaultVariables(), new Platforms().getCurrentPlatform());
        installData.setInstallPath("/opt/diffusion");
        // The parent class loader is null, so only the resource folder, a path relative to the
        // working directory, supplies resources; the empty braces subclass the abstract
        // AbstractResources.
        final Resources resources = new AbstractResources(new URLClassLoader(
            new URL[] {Paths.get("014_installer/src/main/izpack/resources/").toUri().toURL()}, null)) { };

        final String text = new CustomFinishConsolePanel(null, installData, resources).getText();
        assertTrue(text.contains("installed in /opt/diffusion."), text);
        assertTrue(resources.getString("CustomFinishPanel.html").contains("href=\"file:logs_dir\""));

        final List<Path> opened = new ArrayList<>();
        final List<URL> browsed = new ArrayList<>();
        final HandleHyperLinks links = new HandleHyperLinks(installData, browsed::add, opened::add);
        // file:logs_dir and file:install_dir map to the logs folder under the install path and to
        // the install path itself, while the https link goes to the browse callback.
        for (String link : new String[] {"file:logs_dir", "file:install_dir", "https://localhost/docs"}) {
            links.hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ACTIVATED, new URL(link)));
        }
        // An ENTERED event is only a hover, so it must open nothing, which is why the expected
        // lists hold no bin folder.
        links.hyperlinkUpdate(new HyperlinkEvent(this, HyperlinkEvent.EventType.ENTERED, new URL("file:bin_dir")));

        assertEquals(List.of(Paths.get("/opt/diffusion/logs"), Paths.get("/opt/diffusion")), opened);
        assertEquals(List.of(new URL("https://localhost/docs")), browsed);
    }
}
