/*
 * Checks that PublisherClassLoader.findResource returns a URL that opens for a file in its base
 * directory, when that directory did not exist when the loader was made and its path contains a
 * hash.
 */
package com.dortaria.diffusion.publisher;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Resources of a deployed publisher.
 */
class PublisherClassLoaderTest {

    @Test
    void resourceInADirectoryMadeLaterOpensWhenItsPathHasAHash(@TempDir Path temp) throws Exception {
        // In a URL a '#' starts a fragment, so a path that is not escaped would be cut short at
        // "deploy ".
        final File baseDir = temp.resolve("deploy #2").toFile();
        final PublisherClassLoader loader =
                new PublisherClassLoader(getClass().getClassLoader(), baseDir);
        // Created after the loader was made, so only the fallback finds it.
        Files.createDirectory(baseDir.toPath());
        Files.write(new File(baseDir, "publisher.properties").toPath(),
                "name=feed".getBytes(StandardCharsets.UTF_8));

        final URL url = loader.findResource("publisher.properties");
        try (InputStream in = url.openStream()) {
            assertEquals("name=feed", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Not in a finally block, so a failing assertion leaves the loader open.
        loader.close();
    }
}
