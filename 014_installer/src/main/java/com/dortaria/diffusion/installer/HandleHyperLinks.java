/*
 * Handles link clicks on the finish panel. It sends three special link targets to the install
 * directory or to its "bin" or "logs" subfolders. Every other link goes to the browser. Both
 * actions are held as Consumers: the one-argument constructor fills them with Desktop-based
 * openers, and the three-argument one takes any pair. The Desktop openers log failures as warnings
 * instead of throwing, so a failed open never escapes from the Swing listener.
 */
package com.dortaria.diffusion.installer;

import com.izforge.izpack.api.data.InstallData;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * {@link HyperlinkListener} implementation for the finish panel.
 */
final class HandleHyperLinks implements HyperlinkListener
{
    private static final Logger LOG = Logger.getLogger(HandleHyperLinks.class.getName());

    private final InstallData installData;
    private final Consumer<URL> openBrowser;
    private final Consumer<Path> openPath;

    /**
     * Constructor.
     *
     * @param installData the install data
     */
    HandleHyperLinks(final InstallData installData)
    {
        // Method references pick the Path or the URL overload of desktopOpen from each Consumer's
        // type.
        this(installData, HandleHyperLinks::desktopOpen, HandleHyperLinks::desktopOpen);
    }

    /**
     * Constructor.
     *
     * @param installData the install data
     * @param openBrowser {@link Consumer} to perform browse operations
     * @param openPath {@link Consumer} to open path
     */
    HandleHyperLinks(
        final InstallData installData,
        final Consumer<URL> openBrowser,
        final Consumer<Path> openPath)
    {
        this.installData = installData;
        this.openBrowser = openBrowser;
        this.openPath = openPath;
    }

    @Override
    public void hyperlinkUpdate(final HyperlinkEvent e)
    {
        // Hover events (ENTERED, EXITED) are ignored, so only a click acts.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            final URL url = e.getURL();

            // Matches on the URL's file part exactly. A URL built from "file:install_dir" gives
            // "install_dir" and matches. One whose file part is "/install_dir" falls to default.
            switch (url.getFile())
            {
                case "install_dir":
                    openPath.accept(Paths.get(installData.getInstallPath()));
                    break;
                case "bin_dir":
                    // For an install path of /opt/app, this opens /opt/app/bin.
                    openPath.accept(Paths.get(installData.getInstallPath(), "bin"));
                    break;
                case "logs_dir":
                    openPath.accept(Paths.get(installData.getInstallPath(), "logs"));
                    break;
                default:
                    // Any other link, including one with a query or a leading slash, goes to the
                    // browser opener unchanged.
                    openBrowser.accept(url);
            }
        }
    }

    /**
     * Opens a folder or file with the platform's default handler. No desktop support, an I/O
     * error, or a path that does not exist is logged at WARNING and not rethrown.
     */
    private static void desktopOpen(final Path path)
    {
        try
        {
            Desktop.getDesktop().open(path.toFile());
        }
        catch (UnsupportedOperationException | IOException | IllegalArgumentException e)
        {
            LOG.log(Level.WARNING, "Failed to open " + path, e);
        }
    }

    /**
     * Converts the URL to a URI for the default browser. A URL that is not a valid URI, no desktop
     * support, or an I/O error is logged at WARNING and not rethrown.
     */
    private static void desktopOpen(final URL argument)
    {
        try
        {
            Desktop.getDesktop().browse(argument.toURI());
        }
        catch (UnsupportedOperationException | IOException | URISyntaxException e)
        {
            LOG.log(Level.WARNING, "Failed to open " + argument, e);
        }
    }
}
