/*
 * Checks that reading an unsigned int from a file holding too few bytes makes FileChannelReader
 * throw InputOutputException.
 */
package com.dortaria.diffusion.io.file;

import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.io.InputOutputException;

import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading values from a file near its end.
 */
class FileChannelReaderTest {

    @Test
    void unsignedIntPastEndOfFileFails(@TempDir File dir) throws Exception {
        File file = new File(dir, "short.bin");
        // Two bytes is fewer than the four bytes of a Java int, so the read must run past the end
        // of the file.
        Files.write(file.toPath(), new byte[] {1, 2});

        FileChannelReader reader = new FileChannelReader(file);
        try {
            assertThrows(InputOutputException.class, reader::readUnsignedInt);
        }
        finally {
            // Closing in finally releases the file even when the assertion fails.
            reader.close();
        }
    }
}
