/*
 * Starts the server without a valid licence in two ways and checks how it fails. One test launches
 * the main class in a separate JVM and checks its exit status and printed message. The other runs
 * the server embedded with a file that is not a licence and checks that start is refused and the
 * server stays stopped.
 */
package com.dortaria.diffusion.api.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.Diffusion;
import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.licence.DiffusionLicenceException;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The server's start, standalone and embedded: without a licence it ends in the code's own
 * refusal.
 */
class DiffusionServerTest {

    /**
     * JUnit gives each test a new empty directory to use as the server home.
     */
    @TempDir
    Path home;

    @Test
    void standaloneStartWithoutALicenceExitsBeforeStarting() throws Exception {
        // The etc directory exists but holds no licence file.
        Files.createDirectories(home.resolve("etc"));
        // The child JVM runs the same java binary and class path as the test, with stderr merged
        // into stdout.
        Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-Ddiffusion.home=" + home,
            "-cp", System.getProperty("java.class.path"),
            Diffusion.class.getName(), home.resolve("etc").toString())
            .redirectErrorStream(true)
            .start();
        // Reading all output before waiting keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        assertEquals(1, process.exitValue(), output); // ExitStatus.FAILED_BEFORE_START
        assertTrue(output.contains("Unable to start Diffusion Server - Could not find Diffusion license file"),
            output);
    }

    @Test
    void embeddedStartIsRefusedByTheLicenceLoader() throws Exception {
        Path notALicence = Files.writeString(home.resolve("not-a-licence.txt"), "not a licence\n");
        Properties properties = new Properties();
        properties.setProperty("diffusion.home", home.toString());
        properties.setProperty("diffusion.license.file", notALicence.toString());
        // The keystore also points at the plain text file.
        properties.setProperty("diffusion.keystore.file", notALicence.toString());

        DiffusionServer server = new DiffusionServer(properties);
        assertNotNull(server.getConfig());

        // The refusal comes as an APIException wrapping the licence exception.
        APIException refused = assertThrows(APIException.class, server::start);
        assertTrue(refused.getCause() instanceof DiffusionLicenceException, refused.toString());
        assertFalse(server.isStarted());
        assertTrue(server.isStopped());
    }
}
