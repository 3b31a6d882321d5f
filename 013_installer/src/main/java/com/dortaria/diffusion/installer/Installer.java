/*
 * Starts the installer and chooses between a console install and the Swing window. The constructor
 * parses the single optional argument. If an install file was given or no display is available, it
 * runs the console path in order: load the install jar, pick up a license file, print the EULA and
 * ask for approval unless this is a test install, build the directory and installable steps, then
 * install the server. Otherwise it opens InstallFrame with the shared InstallProperties. Most
 * failures print a message and end the JVM with status 1 instead of throwing to the caller.
 */
package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.gui.InstallFrame;
import com.dortaria.diffusion.installer.util.InstallUtils;
import com.dortaria.diffusion.installer.util.JavaVersion;

import java.io.File;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.nio.charset.Charset;

/**
 * 
 * The main class for the installer, depending on
 * how it's run launches the gui or the command line
 * console version.
 * 
 *
 */
public class Installer {
    /**
     * Install jar named on the command line or found by loadJarFile; null with a display available
     * sends the run to the gui.
     */
    private File theInstallFile = null;
    private final InstallProperties properties = new InstallProperties();

    /**
     * 
     * Main constructor, fires up either the gui or the command line
     * 
     * @param args command line arguments, if there are none
     * assume it's gui.
     */
    public Installer(String args[]) {

        System.out.println("Installer Version " + properties.getReleaseString());
        // Must run before the test below, because it is the only place that sets theInstallFile
        // from the argument; a blank argument leaves it null.
        processArgs(args);
        if (theInstallFile != null || InstallController.isHeadless()) {
            // loadJarFile ends the JVM on any failure, so the later steps only run with a jar
            // loaded; a missing license file is not an error here.
            loadJarFile();
            loadLicenseFile();
            try {
                String eulaText  = loadEULA();
                System.out.println();
                System.out.println(eulaText);
                System.out.println();
                // Test installs skip the prompt; otherwise "Y" is passed as the default answer,
                // and a no ends the run with status 1.
                if (!InstallController.isTestInstall()) { 
                    if (!InstallUtils.askYesNoWithDefaultValue("Approve (Y/N)", "Y")) {
                        System.out.println("Installation terminated");
                        System.exit(1);
                    }
                } else {
                    System.out.println("Performing test installation. Including both startup scripts, excluding demos, examples etc.");
                }
                // The references are never read afterwards; only constructing these objects
                // happens here, before InstallFiles installs the server.
                @SuppressWarnings("unused")
                InstallGetDirs igdMainDirs   = new InstallGetDirs();
                @SuppressWarnings("unused")
                InstallGetInstallables igdMainInstlables = new InstallGetInstallables();
                InstallFiles ifMainFiles = new InstallFiles();
                ifMainFiles.installServer();
                System.out.println("All done");
            } catch (InstallException ex) {
                System.out.println("Install Exception: " + ex.toString());
                System.exit(1);
            } 
        } else {
            // no install file given and a display is available: run the gui.
            new InstallFrame(properties);
        }
    }

    ///////////////////////////////////////////////////////////////////
    private String loadEULA() throws InstallException {
        return loadResource("DortaRiaEULA.txt");
    }

    ///////////////////////////////////////////////////////////////////
    public static String loadResource(String resourceName) throws InstallException {
        // The leading slash makes the path absolute on the classpath, so "a.txt" becomes
        // "/com/dortaria/diffusion/installer/resources/a.txt".
        String fqResourceName = "/com/dortaria/diffusion/installer/resources/" + resourceName;
        Reader in = null;
        try {
            in = new InputStreamReader(Installer.class.getResourceAsStream(fqResourceName), Charset.forName("UTF-8"));

            final StringWriter sw = new StringWriter();
            final char[] buffy = new char[1024];
            // Copies in 1024-char chunks until read returns -1, so a resource of any length is
            // read whole and an empty one yields an empty string.
            for (int n; -1 != (n = in.read(buffy));) {
                sw.write(buffy, 0, n);
            }
            return sw.toString();
        } catch (final Exception ex) {
            throw new InstallException(String.format("Cannot load resource \"%s\"", fqResourceName), ex);
        } finally {
            // Runs on both success and failure; in is still null here if the reader was never
            // built.
            InstallUtils.close(in);
        }
    }

    ///////////////////////////////////////////////////////////////////
    private void checkJavaVersion() {
        final JavaVersion javaVersion = new JavaVersion();
        if (!javaVersion.headlessJavaVersionCheck()) {
            System.exit(1);
        }
    }

    /////////////////////////////////////////////////////////////////////
    private void loadJarFile() {
        // Only searches when no file came from the command line; a file already set by processArgs
        // has its jar file system loaded a second time below.
        if (theInstallFile == null) {
            final File possibleFiles[] = InstallUtils.lookForInstallFiles();
            // Exactly one candidate is accepted: with 2 matches it prints "2 possible files to
            // install..." and exits with status 1, and 0 matches exits the same way.
            if (possibleFiles.length == 0 || possibleFiles.length > 1) {
                System.out.printf("%d possible files to install, please specify install file as a argument%n", possibleFiles.length);
                System.exit(1);
            } else if (possibleFiles.length == 1) {
                theInstallFile = possibleFiles[0];
            }
        } 
        System.out.println("Installing from file " + theInstallFile);
        try {
            InstallUtils.loadJarFileSystem(theInstallFile);
        } catch (final InstallException ex) {
            System.err.println("Can't load jar file system " + ex);
            System.exit(1);
        }

    }

    //////////////////////////////////////////////////////
    private void loadLicenseFile() {
        File licenseFile[] = InstallUtils.lookForLicenseFile();
        // Only a single match is used; zero or several leave the controller's license file unset
        // with no message.
        if (licenseFile.length == 1) {
            System.out.println("Using license file " + licenseFile[0].getName());
            InstallController.setLicenseFile(licenseFile[0]);
        } 
    }

    //////////////////////////////////////////////////////
    private boolean isDiffusionJar() {
        // A null title or vendor counts as no match instead of throwing; both must equal the
        // expected strings exactly.
        if (InstallController.getTitle() == null || InstallController.getVendor() == null) {
            return false;
        }
        return InstallController.getTitle().equals("Diffusion jarball") &&
        InstallController.getVendor().equals("Push Technology Ltd.");
    }

    /////////////////////////////////////////////////////////////////////////
    private void processArgs(String args[]) {
        // No arguments leaves theInstallFile null, so the constructor decides between gui and
        // headless.
        if (args == null || args.length == 0) {
            return; // gui
        } else {
            if (args.length > 1) {
                System.out.println("Incorrect number of arguments, only install file should be specified.");
                System.exit(1);
            }
            if (args[0].trim().length() > 0) {
                final File file = new File(args[0]);
                if (!file.exists()) {
                    System.out.println("Can't find file " + file.toString());
                    System.exit(1);                   
                } else {
                    try {
                        // Loads the jar first so isDiffusionJar reads the title and vendor
                        // InstallController holds afterwards; a non-matching jar or a load failure
                        // ends the run with status 1.
                        InstallUtils.loadJarFileSystem(file);
                        if (isDiffusionJar()) {
                            System.out.println("Installing from file -- " + file.getName());
                            theInstallFile = file;
                        } else {
                            System.out.println("File isnt diffusion jar");
                            System.exit(1);
                        }
                    } catch (final InstallException e) {
                        System.out.println("Could not load jarFile");
                        System.exit(1);
                    }
                }
            }
        } 
    }


    /////////////////////////////////////////////////////////
    public static void main(String args[]) {
        // The constructor does all the work, so the instance is not kept.
        @SuppressWarnings("unused")
        Installer mainInstaller = new Installer(args);
    }
}
