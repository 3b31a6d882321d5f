/*
 * Each test writes a small jarball with JarOutputStream into a JUnit temporary folder, runs the
 * Installer main class in a child JVM built from the current java.home and class path, and then
 * checks its exit status, its merged output and the files it leaves. Every child runs headless.
 * Most runs set the installer's test and folder properties and get no input, while two leave those
 * properties out and are driven through standard input. Each run must end within sixty seconds,
 * and every check made after the run carries the whole output as its message.
 */
package com.dortaria.diffusion.installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The console installer, run as its own program in a folder holding one jarball: a test
 * installation keeps the shell scripts and leaves out the demos and examples.
 */
class InstallerConsoleTest {

    /**
     * JUnit creates a fresh empty folder for each test and deletes it afterwards, so jarballs and
     * installed trees never leak between tests.
     */
    @TempDir
    Path folder;

    /**
     * Names no file, so the jarball can only be found in the working folder; the test and folder
     * properties let the run finish without input, installing into a target that does not exist
     * yet.
     */
    @Test
    void installsTheJarballFoundInTheWorkingFolder() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        // Laid out as the jar tool lays out a jarball: each folder has an entry before its files.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("diffusion-9.9.jar").toFile()))) {
            // The manifest comes right after a META-INF/ entry, the order JarInputStream looks
            // for; putNextEntry closes the entry before it, so META-INF/ ends up empty without a
            // closeEntry call.
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            // Folders come before their files, and examples sits beside bin and etc so the run can
            // show it is left out.
            for (String name : new String[] {
                "Diffusion9.9/", "Diffusion9.9/bin/", "Diffusion9.9/bin/diffusion.sh", "Diffusion9.9/bin/diffusion.bat",
                "Diffusion9.9/etc/", "Diffusion9.9/etc/Server.xml",
                "Diffusion9.9/examples/", "Diffusion9.9/examples/Example.java"}) {
                jar.putNextEntry(new JarEntry(name));
                // Each file holds its own entry name as UTF-8 text, while folder entries get no
                // data.
                if (!name.endsWith("/")) {
                    jar.write(name.getBytes(StandardCharsets.UTF_8));
                }
                jar.closeEntry();
            }
        }
        final Path target = folder.resolve("installed");

        // The child uses the same java executable and class path as this test, runs headless so it
        // can open no window, starts in the folder holding the jarball, and merges standard error
        // into the output read below.
        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-D" + InstallController.INSTALLER_TEST_PROP + "=true",
            "-D" + InstallController.INSTALLER_DIR_PROP + "=" + target,
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        // waitFor with a timeout returns false instead of blocking, so an installer stuck on a
        // question fails the test after sixty seconds.
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Installing from file"), output);
        assertTrue(output.contains("All done"), output);
        final Path product = target.resolve("Diffusion9.9");
        assertTrue(Files.exists(product.resolve("etc/Server.xml")), output);
        // The jar written here stores no file modes, so an executable script shows that the
        // installer set the mode itself.
        assertTrue(Files.isExecutable(product.resolve("bin/diffusion.sh")), output);
        // The examples folder was in the jarball, so its absence means it was skipped during
        // extraction.
        assertFalse(Files.exists(product.resolve("examples")), output);
    }

    /**
     * Names the jarball as the argument and sets neither the test nor the folder property, so the
     * installer asks its questions and reads the replies that this test writes in full before
     * waiting.
     */
    @Test
    void installsTheNamedJarballWithTheAnswersTypedAhead() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        manifest.getMainAttributes().putValue("Title", "Diffusion jarball");
        manifest.getMainAttributes().putValue("Vendor", "Push Technology Ltd.");
        final File jarball = folder.resolve("diffusion-9.9.jar").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarball))) {
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            // Entries are opened and closed with no data, so Server.xml is installed as an empty
            // file and only its existence is checked.
            for (String name : new String[] {"Diffusion9.9/", "Diffusion9.9/etc/", "Diffusion9.9/etc/Server.xml"}) {
                jar.putNextEntry(new JarEntry(name));
                jar.closeEntry();
            }
        }
        final Path target = folder.resolve("chosen");

        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName(), jarball.getPath())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        // Approve the licence, choose the folder, take all products.
        process.getOutputStream().write(("Y\n" + target + "\nY\n").getBytes(StandardCharsets.UTF_8));
        // Closing standard input after the three replies means any further question would meet end
        // of input rather than wait for more.
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("All done"), output);
        assertTrue(Files.exists(target.resolve("Diffusion9.9/etc/Server.xml")), output);
    }

    /**
     * With standard input closed before any reply, the licence question finds no answer, and the
     * installer must say so and exit with status 1 instead of waiting or going on.
     */
    @Test
    void anInputThatEndsBeforeTheLicenceIsApprovedEndsTheInstallation() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        manifest.getMainAttributes().putValue("Title", "Diffusion jarball");
        manifest.getMainAttributes().putValue("Vendor", "Push Technology Ltd.");
        final File jarball = folder.resolve("diffusion-9.9.jar").toFile();
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(jarball))) {
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            // This folder entry is left open; closing the stream through try-with-resources
            // finishes it and writes the jar's central directory.
            jar.putNextEntry(new JarEntry("Diffusion9.9/"));
        }

        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName(), jarball.getPath())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        process.getOutputStream().close();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(output.contains("No reply available for: Approve (Y/N)"), output);
        assertEquals(1, process.exitValue(), output);
    }

    /**
     * Checks that the install does not depend on folder entries: there is no META-INF/ entry and
     * no entry for bin, and the entry for etc comes only after the file inside it.
     */
    @Test
    void installsAJarballWrittenWithoutFolderEntries() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        // Laid out as zip tools lay it out that write no folder entries, or write one after its files.
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("diffusion-9.9.jar").toFile()))) {
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            for (String name : new String[] {"Diffusion9.9/bin/diffusion.sh", "Diffusion9.9/etc/Server.xml", "Diffusion9.9/etc/"}) {
                jar.putNextEntry(new JarEntry(name));
                if (!name.endsWith("/")) {
                    // This content is read back after the install to show that the file's bytes
                    // came through unchanged.
                    jar.write(name.getBytes(StandardCharsets.UTF_8));
                }
                jar.closeEntry();
            }
        }
        final Path target = folder.resolve("installed");

        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-D" + InstallController.INSTALLER_TEST_PROP + "=true",
            "-D" + InstallController.INSTALLER_DIR_PROP + "=" + target,
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        final Path product = target.resolve("Diffusion9.9");
        // Server.xml must hold exactly its entry name, the text written into it, so the later etc/
        // entry left the folder and its file in place.
        assertEquals("Diffusion9.9/etc/Server.xml", Files.readString(product.resolve("etc/Server.xml")), output);
        assertTrue(Files.isExecutable(product.resolve("bin/diffusion.sh")), output);
        // The manifest entry is jar metadata and must not be extracted into the target, even
        // without a META-INF/ folder entry before it.
        assertFalse(Files.exists(target.resolve("META-INF")), output);
    }

    /**
     * A plain file placed where the product folder would go makes extraction fail; the installer
     * must report it, not print its final message, and exit with status 1.
     */
    @Test
    void aFailedInstallationEndsWithStatusOne() throws Exception {
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("diffusion-9.9.jar").toFile()))) {
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            jar.putNextEntry(new JarEntry("Diffusion9.9/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/Server.xml"));
        }
        final Path target = Files.createDirectory(folder.resolve("installed"));
        // The product's folder is taken by a file, so the installation cannot go on.
        Files.writeString(target.resolve("Diffusion9.9"), "a file");

        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-D" + InstallController.INSTALLER_TEST_PROP + "=true",
            "-D" + InstallController.INSTALLER_DIR_PROP + "=" + target,
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertTrue(output.contains("already exists as a file"), output);
        assertFalse(output.contains("All done"), output);
        assertEquals(1, process.exitValue(), output);
    }

    /**
     * Runs from an empty folder with a copy of the installer's classes placed inside the folder
     * that holds the jarball, so the jarball can only be found beside the installer's code.
     */
    @Test
    void findsTheJarballBesideTheInstallerInAFolderNamedWithAPlus() throws Exception {
        // URLDecoder reads '+' as a space, so the exact path expected in the output would not hold
        // if the class location were form-decoded on its way to becoming a path.
        final Path dist = Files.createDirectory(folder.resolve("dist+1"));
        final Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        manifest.getMainAttributes().putValue("Version", "9.9");
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(dist.resolve("diffusion-9.9.jar").toFile()))) {
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            jar.putNextEntry(new JarEntry("Diffusion9.9/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/Server.xml"));
        }
        // The installer's classes beside the jarball, run from a folder that holds none.
        final Path classes = Paths.get(Installer.class.getProtectionDomain().getCodeSource().getLocation().toURI());
        // Turns the package name into its folder path; a package a.b.c, for example, gives a/b/c.
        final Path installer = Paths.get(Installer.class.getPackageName().replace('.', '/'));
        // Only the parent folders are created, because the walk below starts with the package
        // folder itself, which Files.copy creates as an empty folder; Files.walk visits a folder
        // before its contents.
        Files.createDirectories(dist.resolve("classes").resolve(installer).getParent());
        try (Stream<Path> files = Files.walk(classes.resolve(installer))) {
            // The stream is used as an Iterable so that a plain loop can let Files.copy throw
            // IOException, which a forEach lambda could not; the walk also takes in any
            // subpackages.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, dist.resolve("classes").resolve(classes.relativize(file)));
            }
        }
        final Path target = folder.resolve("installed");

        // The copied classes come first on the class path, so Installer is loaded from them and
        // its code location lies inside dist+1, while the working folder is a new, empty one.
        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-D" + InstallController.INSTALLER_TEST_PROP + "=true",
            "-D" + InstallController.INSTALLER_DIR_PROP + "=" + target,
            "-cp", dist.resolve("classes") + File.pathSeparator + System.getProperty("java.class.path"),
            Installer.class.getName())
            .directory(Files.createDirectory(folder.resolve("elsewhere")).toFile())
            .redirectErrorStream(true)
            .start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Installing from file " + dist.resolve("diffusion-9.9.jar")), output);
        assertTrue(Files.exists(target.resolve("Diffusion9.9/etc/Server.xml")), output);
    }

    /**
     * A file named as the argument that is not a jar must end the run with status 1, even though a
     * valid jarball lies in the working folder.
     */
    @Test
    void aNamedFileThatIsNoJarIsNotReplacedByAnotherJarball() throws Exception {
        try (JarOutputStream jar = new JarOutputStream(new FileOutputStream(folder.resolve("diffusion-9.9.jar").toFile()))) {
            final Manifest manifest = new Manifest();
            manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
            manifest.getMainAttributes().putValue("Version", "9.9");
            jar.putNextEntry(new JarEntry("META-INF/"));
            jar.putNextEntry(new JarEntry("META-INF/MANIFEST.MF"));
            manifest.write(jar);
            jar.putNextEntry(new JarEntry("Diffusion9.9/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/"));
            jar.putNextEntry(new JarEntry("Diffusion9.9/etc/Server.xml"));
        }
        final Path broken = Files.writeString(folder.resolve("broken.jar"), "not a jar");
        final Path target = folder.resolve("installed");

        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Djava.awt.headless=true",
            "-D" + InstallController.INSTALLER_TEST_PROP + "=true",
            "-D" + InstallController.INSTALLER_DIR_PROP + "=" + target,
            "-cp", System.getProperty("java.class.path"),
            Installer.class.getName(), broken.toString())
            .directory(folder.toFile())
            .redirectErrorStream(true)
            .start();
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);

        assertEquals(1, process.exitValue(), output);
        // The target was never created, so nothing was installed from the working folder's jarball
        // either.
        assertFalse(Files.exists(target), output);
    }
}
