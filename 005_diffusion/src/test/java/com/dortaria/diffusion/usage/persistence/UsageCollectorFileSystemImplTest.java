/*
 * Runs UsageCollectorFileSystemImpl against a temporary home directory. The first test builds a
 * snapshot from a Prometheus gauge and saves it through the service and repository into an active
 * file. It then stops, so the file is archived, and reads the archived file line by line as JSON:
 * header, snapshot and footer. The second test starts one instance and writes without stopping,
 * then starts a second instance on the same home. That start must move the first file into the
 * archive with an "_Invalid" suffix, and the second instance's stop must leave no active files.
 */
package com.dortaria.diffusion.usage.persistence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.configuration.BootstrapConfig;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.server.start.DirectoriesImpl;
import com.dortaria.diffusion.usage.UsageType;
import com.dortaria.diffusion.usage.repository.UsageSnapshotRepositoryImpl;
import com.dortaria.diffusion.usage.service.UsageSnapshotService;
import com.dortaria.diffusion.usage.service.UsageSnapshotServiceImpl;
import com.dortaria.diffusion.usage.snapshot.SampleMapperType;
import com.dortaria.diffusion.usage.snapshot.SampleSnapshotCreatorImpl;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.prometheus.client.CollectorRegistry;
import io.prometheus.client.Gauge;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The usage collector's own snapshots, taken from the Prometheus registry, saved through the
 * snapshot service into the usage files, archived on stop and checked on the next start.
 */
class UsageCollectorFileSystemImplTest {

    @TempDir
    Path home;

    /**
     * Each call makes a new instance over the same home, which lets the second test stand a second
     * start on the files a first one left.
     */
    private UsageCollectorFileSystemImpl fileSystem(String instanceId) {
        final BootstrapConfig config = new BootstrapConfig() {
            public Path getDiffusionHome() { return home; }
            public Path getEtcDirectory() { return home.resolve("etc"); }
            public Path getLicenseFile() { return null; }
            public Path getExtDirectory() { return null; }
            public Path getPublicKeystore() { return null; }
            public Properties getProperties() { return new Properties(); }
        };
        final Directories directories = new DirectoriesImpl(config, new ServerConfigImpl());
        final UsageCollectorFileSystemImpl result = new UsageCollectorFileSystemImpl(directories);
        result.setInstanceIdentifier(instanceId);
        // The fixed start time is the same 1000 passed as the snapshots' time below.
        result.setInstanceStartTime(1000L);
        return result;
    }

    @Test
    void writesASnapshotFromTheRegistryThatIsArchivedAndValid() throws Exception {
        final CollectorRegistry registry = new CollectorRegistry();
        // The gauge's value 3 is what the snapshot's details must carry under "sessions".
        Gauge.build("diffusion_sessions", "sessions").register(registry).set(3);
        // Each map is keyed on the metric name. The first gives it the key "sessions" seen in the
        // output. The other two both use the VALUE_TO_LONG mapper for it, and the output is read
        // back with asLong.
        final SampleSnapshotCreatorImpl samples = new SampleSnapshotCreatorImpl(registry,
            Map.of("diffusion_sessions", "sessions"),
            Map.of("diffusion_sessions", SampleMapperType.VALUE_TO_LONG.getSampleMapper()),
            Map.of("diffusion_sessions", SampleMapperType.VALUE_TO_LONG.getSampleMapper()));

        final UsageCollectorFileSystemImpl fileSystem = fileSystem("server-8080");
        final UsageSnapshotService service =
            new UsageSnapshotServiceImpl(new UsageSnapshotRepositoryImpl(fileSystem));
        fileSystem.start();
        // get() waits for the save to complete before stop, so the record is in the file when it
        // is archived.
        service.save(new UsageSnapshot("uuid", "server-8080", 1000L, "server",
            UsageType.USAGE_COLLECTOR, samples.createPeriodicSampleSnapshot(), (byte) 1)).get();
        fileSystem.stop();

        // Exactly one archived file: the active file that stop archived.
        final List<Path> archived = UsageFilesImpl.listFiles(home.resolve("usage/archive"));
        assertEquals(1, archived.size());
        assertTrue(UsageFileValidator.validate(archived.get(0)));
        final List<String> lines = Files.readAllLines(archived.get(0));
        // Three lines: a header, one snapshot record and a footer.
        assertEquals(3, lines.size());
        final ObjectMapper mapper = new ObjectMapper();
        final JsonNode header = mapper.readTree(lines.get(0));
        assertEquals("HD", header.get("type").asText());
        assertEquals("server-8080", header.get("data").get("instance_id").asText());
        final JsonNode snapshot = mapper.readTree(lines.get(1));
        assertEquals("US", snapshot.get("type").asText());
        // The usage type is written as a one-letter code, and "C" is the code expected for
        // USAGE_COLLECTOR.
        assertEquals("C", snapshot.get("data").get("usage_type").asText());
        final JsonNode sample = snapshot.get("data").get("sample_snapshot");
        assertEquals("P", sample.get("sample_type").asText());
        assertEquals(1, sample.get("sample_number").asInt());
        assertEquals(3, sample.get("details").get("sessions").asLong());
        // The footer's count of 1 matches the single record between header and footer.
        assertEquals(1, mapper.readTree(lines.get(2)).get("data").get("count").asInt());
    }

    @Test
    void archivesAFileLeftWithoutFooterAsInvalidAndDropsAnEmptyOne() throws Exception {
        final UsageCollectorFileSystemImpl crashed = fileSystem("first-8080");
        crashed.start();
        // Writes straight to the file system with no sample snapshot, and this instance is never
        // stopped, so its file is left active with no footer.
        crashed.write(new UsageSnapshot("uuid", "first-8080", 1000L, "server",
            UsageType.USAGE_COLLECTOR, null, (byte) 1)).get();
        // The name is read before the restart because the archived file is expected under this
        // name plus "_Invalid".
        final String crashedFile = crashed.getCurrentActiveFileName();

        final UsageCollectorFileSystemImpl restarted = fileSystem("second-8080");
        // The second start is expected to find the file without a footer and archive it; the
        // archive must hold nothing else.
        restarted.start();
        assertEquals(List.of(home.resolve("usage/archive").resolve(crashedFile + "_Invalid")),
            UsageFilesImpl.listFiles(home.resolve("usage/archive")));

        restarted.stop();
        // After stop the active directory must be empty; the second instance wrote nothing, and
        // its file must not stay behind.
        assertEquals(List.of(), UsageFilesImpl.listFiles(home.resolve("usage/active")));
    }
}
