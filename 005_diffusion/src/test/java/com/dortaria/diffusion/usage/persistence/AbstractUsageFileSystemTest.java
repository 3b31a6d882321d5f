/*
 * Checks that AbstractUsageFileSystem recovers after it fails to open the next active file. The
 * Writer stub reports a count of 1, so each file is full after one line. The UsageFiles stub
 * throws on its second createActiveFileWriter call. Lines written go into one shared list. opened
 * counts the open attempts and names each file.
 */
package com.dortaria.diffusion.usage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The usage file system's switch from one active file to the next.
 */
class AbstractUsageFileSystemTest {

    private final List<String> lines = new ArrayList<>();
    /**
     * Incremented by every createActiveFileWriter call, the failing one included, and read by
     * getFileName whenever it is called.
     */
    private int opened;

    /**
     * Each file is full after one record.
     */
    private final class Writer implements UsageFileWriter {
        public String getFileName() { return "file" + opened; }
        public Path getPath() { return null; }
        public int getCount() { return 1; }
        public long getChecksum() { return 0; }
        public void writeHeader(String headerLine) { }
        /**
         * Returns the result of List.add, which is true, as the result of the write.
         */
        public boolean write(String line) { return lines.add(line); }
        public void delete() { }
        public void close(String footerLine) { }
    }

    @Test
    void aWriteAfterTheNextFileCouldNotBeOpenedOpensItThen() throws Exception {
        // The second file cannot be opened.
        final UsageFiles files = new UsageFiles() {
            public void recoverActiveDirectory() { }
            public UsageFileWriter createActiveFileWriter(String fileName) throws IOException {
                if (++opened == 2) {
                    throw new IOException("disk full");
                }
                return new Writer();
            }
            public void archiveActiveFile(UsageFileWriter fileWriter) { }
        };
        final AbstractUsageFileSystem fileSystem = new AbstractUsageFileSystem(files, Object::toString) { };
        fileSystem.setInstanceIdentifier("server-8080");
        fileSystem.start();

        // The first write's future is expected to fail, yet the final check still requires its
        // line in the list.
        assertTrue(fileSystem.writeToFile("first").isCompletedExceptionally());
        // get() throws if this write fails, so the file system must open a new file at this write
        // rather than stay without one.
        fileSystem.writeToFile("second").get();
        fileSystem.stop();

        assertEquals(List.of("first", "second"), lines);
    }
}
