/*
 * Runs the adapter runner in a child JVM with a configuration holding an unknown field and checks
 * that it exits with status zero, reports that field and prints no uncaught-exception trace.
 */
package com.dortaria.diffusion.adapters.jms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The adapter's runner in its own JVM: a configuration it refuses ends the JVM cleanly.
 */
class AdapterRunnerTest {

    @TempDir
    Path folder;

    @Test
    void aRefusedConfigurationEndsTheRunnerWithoutAnError() throws Exception {
        final Path config = Files.writeString(folder.resolve("adapter.json"), "{\"id\": \"jms\", \"unknown\": 1}");
        // The child uses this JVM's java binary and class path, with standard error merged into
        // standard output so one stream carries every message.
        final Process process = new ProcessBuilder(
            new File(System.getProperty("java.home"), "bin/java").getPath(),
            "-cp", System.getProperty("java.class.path"),
            AdapterRunner.class.getName(), config.toString())
            .redirectErrorStream(true)
            .start();
        // Output is read to its end before waiting, so the child never blocks on a full pipe;
        // reading returns once the child's output closes.
        final String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(process.waitFor(60, TimeUnit.SECONDS));

        assertEquals(0, process.exitValue(), output);
        assertTrue(output.contains("Unrecognized field \"unknown\""), output);
        assertFalse(output.contains("Exception in thread"), output);
    }
}
