/*
 * Exercises BranchMappingTableFileStoreImpl against real file records in a JUnit temporary home,
 * with real thread pools built before each test and disposed after it. Each call to store() builds
 * a new store over the same home, so a second call stands for a restart reading what the first
 * left on disk. One test adds, replaces, compacts and removes tables and expects only the latest
 * table back from restore. The other damages or replaces the file and expects building the store
 * to throw PersistenceException.
 */
package com.dortaria.diffusion.persistence.file;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.client.features.control.topics.SessionTrees;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.io.serialisation.impl.PicoSerialisationContextBuilder;
import com.dortaria.diffusion.persistence.PersistenceException;
import com.dortaria.diffusion.persistence.serialisers.BranchMappingTablePersistenceSerialiser;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableBuilder;
import com.dortaria.diffusion.sessiontrees.BranchMappingTableSerialiser;
import com.dortaria.diffusion.threads.BackgroundThreadPoolImpl;
import com.dortaria.diffusion.threads.ExecutionPoolManager;
import com.dortaria.diffusion.threads.ServerThreadPoolManager;
import com.dortaria.diffusion.utils.bytebuffer.ThreadSafeBufferPool;

import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Branch mapping tables kept in the persistence directory by the file record writer and read
 * back by the file record reader when the store is built again after a restart.
 */
class BranchMappingTableFileStoreImplTest {

    @TempDir
    Path home;

    private final ServerConfigImpl serverConfig = new ServerConfigImpl();
    private BackgroundThreadPoolImpl background;
    private ExecutionPoolManager executionPools;
    private ServerThreadPoolManager threadPools;

    @BeforeEach
    void startThreadPools() throws Exception {
        // The one-thread Inbound pool is set up and named as the inbound pool on the same threads
        // config that all three pool objects are built from.
        serverConfig.getThreads().addPool("Inbound").setSize(1);
        serverConfig.getThreads().setInboundPool("Inbound");
        background = new BackgroundThreadPoolImpl(serverConfig.getThreads());
        executionPools = new ExecutionPoolManager(serverConfig.getThreads(), background);
        threadPools = new ServerThreadPoolManager(serverConfig.getThreads(), executionPools, background);
    }

    @AfterEach
    void stopThreadPools() {
        // Disposal runs in the reverse of creation, so the manager built over the other two goes
        // first.
        threadPools.dispose();
        executionPools.dispose();
        background.dispose();
    }

    private BranchMappingTableFileStoreImpl store() throws PersistenceException {
        // Only the home and etc directories are given; the other bootstrap paths are null and the
        // properties empty.
        final BootstrapConfig bootstrap = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        final FileRecordFactories factories = new FileRecordFactoriesImpl(serverConfig,
            new ThreadSafeBufferPool(1, 1, 16, 0, "test"), new DirectoriesImpl(bootstrap, serverConfig),
            threadPools, null);
        return new BranchMappingTableFileStoreImpl(factories, threadPools, new BranchMappingTablePersistenceSerialiser(
            new PicoSerialisationContextBuilder().add(BranchMappingTableSerialiser.class).build()));
    }

    @Test
    void restoresTheLatestTablesAfterARestart() throws Exception {
        // a1 and a2 share the branch sessions/a, so a2, added later, is the one restore is
        // expected to return for it; b has its own branch.
        final SessionTrees.BranchMappingTable a1 = new BranchMappingTableBuilder()
            .addBranchMapping("$Principal is 'x'", "topics/x").create("sessions/a");
        final SessionTrees.BranchMappingTable a2 = new BranchMappingTableBuilder()
            .addBranchMapping("$Principal is 'y'", "topics/y")
            .addBranchMapping("all", "topics/z").create("sessions/a");
        final SessionTrees.BranchMappingTable b = new BranchMappingTableBuilder()
            .addBranchMapping("all", "topics/b").create("sessions/b");

        final BranchMappingTableFileStoreImpl store = store();
        store.start();
        store.add(a1);
        store.add(b);
        // The add order is a1, b, a2, and compaction then runs while all three adds are on file.
        store.add(a2);
        // The scheduled compaction rewrites the file with the current tables only.
        store.compact();
        // The removal comes after compaction, so it is written on top of the rewritten file and
        // must still hold on restore.
        store.remove("sessions/b");
        store.stop();

        final BranchMappingTableFileStoreImpl restarted = store();
        final List<SessionTrees.BranchMappingTable> restored = new ArrayList<>();
        // restore passes each stored table to the consumer; a list of just a2 shows a1 was
        // superseded and the removal of b survived the restart.
        restarted.restore(restored::add);
        assertEquals(List.of(a2), restored);
        restarted.stop();
    }

    @Test
    void refusesATruncatedFileAndALeftoverBackup() throws Exception {
        final BranchMappingTableFileStoreImpl store = store();
        // The store is never started here; the add followed by stop is enough to write the file
        // that the next lines open and damage.
        store.add(new BranchMappingTableBuilder().addBranchMapping("all", "topics/b").create("sessions/b"));
        store.stop();
        final Path file = home.resolve("persistence/BranchMappingTables.store");
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.WRITE)) {
            // Dropping the last byte leaves the final record incomplete. The throw comes from
            // building the store, before start or restore is called.
            channel.truncate(channel.size() - 1);
        }
        assertThrows(PersistenceException.class, this::store);

        Files.delete(file);
        // With the store file deleted, an empty backup file alone is enough to make building the
        // store fail.
        Files.createFile(home.resolve("persistence/BranchMappingTables.backup"));
        assertThrows(PersistenceException.class, this::store);
    }
}
