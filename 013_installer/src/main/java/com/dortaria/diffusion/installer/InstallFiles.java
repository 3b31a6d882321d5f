/*
 * Installs the server files by pruning the JarFS held in InstallController according to which
 * Installables are required, unzipping what remains into the install directory, and then copying
 * the licence, marking Unix scripts executable and unpacking demos.jar when demos are wanted.
 * installServer reads the JarFS, the product directory, the install directory, the licence file
 * and the installables choices from InstallController, so all of them must be set before it is
 * called. Progress goes to an optional InstallPanel. While no panel is set, every updateProgress
 * call does nothing and no updater thread starts.
 */
package com.dortaria.diffusion.installer;

import com.dortaria.diffusion.installer.gui.stagepanels.InstallPanel;
import com.dortaria.diffusion.installer.jarfs.JarFS;
import com.dortaria.diffusion.installer.util.InstallUtils;

import java.io.File;
import java.io.IOException;
import java.util.jar.JarFile;

/**
 * Installs the product files.
 *
 */
public class InstallFiles {

    /**
     * Null until setProgressListener is called. The unzip updater thread starts only when this is
     * set.
     */
    private InstallPanel panel = null;

    /**
     * Install the Diffusion server code (for both headless and graphical installations).
     *
     * @throws InstallException If these installation fails.
     */
    public void installServer() throws InstallException {
        JarFS jarFS = InstallController.getJarFileSystem();

        // Get rid of META-INF
        jarFS.unlink("META-INF");

        // Prefixes every pruned path, so the entries must sit under this top-level folder of the
        // jar. It is "Diffusion" plus the manifest Version, so "1.0" gives "Diffusion1.0".
        String jarBaseName = InstallController.getProductDirectory();
        Installables installables = InstallController.getInstallables();

        // Update with a value of 5%
        updateProgress(5);

        // Remove anything that we don't need! Below is removed if not required
        if (!installables.getInstallable(Installables.DEMOS).isRequired()
                && !installables.getInstallable(Installables.DEPLOY_DEMOS).isRequired()) {
            // The demos content is pruned only when neither DEMOS nor DEPLOY_DEMOS is required,
            // because deploying demos still needs demos.jar unpacked further down.
            jarFS.rm(jarBaseName + "/demos/demos.jar");
            jarFS.unlink(jarBaseName + "/demos");
        }
        if (!installables.getInstallable(Installables.CONSOLE).isRequired()) {
            jarFS.rm(jarBaseName + "/deploy/console.dar");
        }
        if (!installables.getInstallable(Installables.EXAMPLES).isRequired()) {
            jarFS.unlink(jarBaseName + "/examples");
        }
        if (!installables.getInstallable(Installables.MOBILE_CLIENTS).isRequired()) {
            jarFS.unlink(jarBaseName + "/docs/android");
            jarFS.unlink(jarBaseName + "/docs/j2me");
            jarFS.unlink(jarBaseName + "/docs/iphone");

            jarFS.unlink(jarBaseName + "/clients/android");
            jarFS.unlink(jarBaseName + "/clients/j2me");
            jarFS.unlink(jarBaseName + "/clients/apple");
        }

        // Update with a value of 13%
        updateProgress(13);

        if (!installables.getInstallable(Installables.DOT_NET_CLIENTS).isRequired()) {
            jarFS.unlink(jarBaseName + "/clients/dotnet");
        }
        if (!installables.getInstallable(Installables.TOOLS).isRequired()) {
            jarFS.unlink(jarBaseName + "/tools");
            jarFS.rm(jarBaseName + "/lib/tools.jar");
        } else {
            // With tools kept but EXES not required, each platform keeps only its own launchers.
            // Unix drops the .bat, .conf, .dll and .exe files, wrapper.jar and one properties
            // file, while other systems drop only the .sh scripts.
            if (!installables.getInstallable(Installables.EXES).isRequired()) {
                if (InstallController.isUNIX()) {
                    jarFS.rm(jarBaseName + "/tools/*.bat");
                    jarFS.rm(jarBaseName + "/tools/*.conf");
                    jarFS.rm(jarBaseName + "/tools/wrapper.jar");
                    jarFS.rm(jarBaseName + "/tools/*.dll");
                    jarFS.rm(jarBaseName + "/tools/*.exe");
                    jarFS.rm(jarBaseName + "/tools/externalclienttest.properties");
                } else {
                    jarFS.rm(jarBaseName + "/tools/*.sh");
                }
            }
        }

        // Update with a value of 18%
        updateProgress(18);

        if (!installables.getInstallable(Installables.XSDS).isRequired()) {
            jarFS.unlink(jarBaseName + "/xsd");
        }
        // The same platform rule applies to bin: Unix keeps .sh and drops .bat, and other systems
        // do the reverse.
        if (!installables.getInstallable(Installables.EXES).isRequired()) {
            if (InstallController.isUNIX()) {
                jarFS.rm(jarBaseName + "/bin/*.bat");
            } else {
                jarFS.rm(jarBaseName + "/bin/*.sh");
            }
        }

        // Update with a value of 20%
        updateProgress(20);

        // Initialize a thread to update the progress of the initial unzipping process.
        UnzipProgressUpdaterTask unzipProgressUpdaterTask = null;
        if (panel != null) {
            // Reports 20, 21 and so on up to 87, one value every 40 ms. That is 68 values, so it
            // reaches 87 after about 2.7 s unless stopped earlier.
            unzipProgressUpdaterTask = new UnzipProgressUpdaterTask(20, 87);
            Thread unzipProgressThread = new Thread(unzipProgressUpdaterTask);
            // The progress updater only needs the lowest priority.
            unzipProgressThread.setPriority(Thread.MIN_PRIORITY);
            unzipProgressThread.start();
        }

        // Blocks until every remaining entry is written. The updater thread only estimates
        // progress during this call.
        jarFS.unzip("/", InstallController.getInstallDir());
        // Stop the progress updater, if it was started.
        if (unzipProgressUpdaterTask != null) {
            // Sets a volatile flag that the loop reads, so the thread exits after its current
            // sleep of at most 40 ms. The thread is not joined, so one more update may arrive
            // after this call.
            unzipProgressUpdaterTask.stopUpdate();
        }

        // Update with a value of 85%
        updateProgress(85);

        File licenceFile;

        // Joins the install directory and the product directory with "/", so "/opt" and
        // "Diffusion1.0" give "/opt/Diffusion1.0".
        String baseDirectory = InstallController.getInstallDir() + "/" + InstallController.getProductDirectory();
        if (InstallController.getLicenseFile() != null) {
            System.out.println("Installed licence file");

            // copy licence file to correct location
            licenceFile = new File(baseDirectory + "/etc/licence.lic");
            // Runs only when a licence file was set; otherwise no licence is copied.
            InstallUtils.copyFile(InstallController.getLicenseFile(), licenceFile);
        }

        // set scripts as executables
        if (InstallController.isUNIX()) {
            // Runs only on Unix, over these five directories under baseDirectory.
            InstallUtils.makeScriptsExecutable(new File(baseDirectory + "/bin"));
            InstallUtils.makeScriptsExecutable(new File(baseDirectory + "/adapters"));
            InstallUtils.makeScriptsExecutable(new File(baseDirectory + "/tools"));
            InstallUtils.makeScriptsExecutable(new File(baseDirectory + "/stresstest"));
            InstallUtils.makeScriptsExecutable(new File(baseDirectory + "/pushnotifications"));
        }

        // Update with a value of 93%
        updateProgress(93);

        // Runs in exactly the case where the pruning step left demos.jar in place.
        if (installables.getInstallable(Installables.DEMOS).isRequired()
                || installables.getInstallable(Installables.DEPLOY_DEMOS).isRequired()) {
            JarFile demosJar = null;

            JarFS demosFS = null;
            try {
                File demosJarFile = new File(InstallController.getInstallDir(), jarBaseName + "/demos/demos.jar");
                demosJar = new JarFile(demosJarFile);

                // We need a JarFS for it
                demosFS = new JarFS(InstallUtils.toJarURL(new File(demosJar.getName())));
                // Get rid of META_INF
                demosFS.unlink("META-INF");
                // Do the uncompression to ../demos
                File destDir = new File(InstallController.getInstallDir(), jarBaseName + "/demos");
                // The jar's contents are unpacked into the same demos directory that holds
                // demos.jar.
                demosFS.unzip("/", destDir.getPath());

                // Close the JarFS and the demos.jar
                demosFS.close();
                // Both are closed before the delete because some platforms refuse to delete an
                // open file. The finally block closes them a second time.
                demosJar.close();

                // Delete demos.jar
                demosJarFile.delete();

                // Copies each file directly under demos whose name ends in "dar" into deploy,
                // keeping its name.
                if (installables.getInstallable(Installables.DEPLOY_DEMOS).isRequired()) {
                    File demosDirectory = new File(InstallController.getInstallDir(), jarBaseName + "/" + "demos");
                    File deployDirectory = new File(InstallController.getInstallDir(), jarBaseName + "/" + "deploy");
                    if (demosDirectory.isDirectory()) {
                        for (File demo : demosDirectory.listFiles()) {
                            if (demo.getName().endsWith("dar")) {
                                File deployedDemo = new File(deployDirectory, demo.getName());
                                InstallUtils.copyFile(demo, deployedDemo);
                            }
                        }
                    }

                }
            } catch (IOException ex) {
                // The IOException is printed and not rethrown, so installServer carries on and
                // still reports 100% without the demos.
                ex.printStackTrace();
            } finally {
                // Closes the JarFS and jar if an exception skipped the closes above. Errors from
                // closing are ignored.
                try {
                    if (demosFS != null) {
                        demosFS.close();
                    }
                    if (demosJar != null) {
                        demosJar.close();
                    }
                } catch (IOException ex) {
                }
            }
        }

        // Covers DEPLOY_DEMOS without DEMOS: the .dar files are already in deploy, so the unpacked
        // demos are removed. File.delete only removes an empty directory, so the directory goes
        // only if it held no subdirectories.
        if (!installables.getInstallable(Installables.DEMOS).isRequired()
                && installables.getInstallable(Installables.DEPLOY_DEMOS).isRequired()) {
            File demosDirectory = new File(InstallController.getInstallDir(), jarBaseName + "/" + "demos");
            if (demosDirectory.isDirectory()) {
                for (File file : demosDirectory.listFiles()) {
                    file.delete();
                }
                demosDirectory.delete();
            }
        }

        // finally do a 100% update
        updateProgress(100);
    }

    /**
     * Set the progress listener
     * 
     * @param thePanel
     *            The panel.
     */
    public void setProgressListener(InstallPanel thePanel) {
        this.panel = thePanel;
    }

    /*
     * Updates progress on relevant display.
     *
     * @param value The value of the new progress from 0-100.
     */
    private void updateProgress(int value) {
        if (panel != null) {
            panel.updateProgress(value);
        }
    }

    /*
     * This class implements an updater to show progress of the initial unzipping process.
     */
    private class UnzipProgressUpdaterTask implements Runnable {
        /**
         * The next value to report, advanced by run on the updater thread.
         */
        private int initValue;
        private final int endValue;
        /**
         * Volatile, so a flag set by stopUpdate on the installing thread is seen by the updater
         * thread.
         */
        private volatile boolean stop = false;

        public UnzipProgressUpdaterTask(int iniValue, int endValue) {
            this.initValue = iniValue;
            this.endValue = endValue;
        }

        public void stopUpdate() {
            this.stop = true;
        }

        @Override
        public void run() {
            // Ends on stop or after endValue has been reported. An interrupt only cuts the current
            // sleep short.
            while (!stop && initValue <= endValue) {
                updateProgress(initValue++);
                try {
                    Thread.sleep(40);
                } catch (InterruptedException e) {
                }
            }
        }
    }

}
