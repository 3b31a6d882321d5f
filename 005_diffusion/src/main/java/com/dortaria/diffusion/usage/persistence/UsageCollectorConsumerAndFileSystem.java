package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.json.UsageCollectorJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UsageCollectorFileSystem} that passes the snapshots to
 * a configurable {@link UsageConsumer} as well as writing the snapshots to file. If the
 * usage consumer is not complete, then if the server exits without cleaning up, the final
 * snapshots will not be logged to file.
 */
@ThreadSafe
public final class UsageCollectorConsumerAndFileSystem
    extends AbstractUsageFileSystem
    implements UsageCollectorFileSystem {

    private static final Logger LOG =
        LoggerFactory.getLogger(UsageCollectorConsumerAndFileSystem.class);
    private static final String CALL_TO_USAGE_CONSUMER_FAILED_MESSAGE =
        "Call to usage consumer: '{}' failed";

    private final UsageConsumer theConsumer;
    private final ObjectToJsonStringMapper theObjectToStringMapper;

    /**
     * Constructor.
     *
     * @param directories used to determine where to write the file
     * @param consumer the usage consumer
     */
    public UsageCollectorConsumerAndFileSystem(
        Directories directories,
        UsageConsumer consumer) {
        this(directories, UsageCollectorJsonObjectMapperUtils.getObjectToJsonStringMapper(),
            consumer);
    }

    UsageCollectorConsumerAndFileSystem(
        Directories directories,
        ObjectToJsonStringMapper objectToStringMapper,
        UsageConsumer consumer) {

        super(directories, objectToStringMapper);
        // A separate reference is kept because the base class field is private. The consumer and
        // the file use the same mapper.
        theObjectToStringMapper = objectToStringMapper;
        theConsumer = consumer;
    }

    /**
     * Writes the snapshot to the output via the consumer and file.
     *
     * @param snapshot the snapshot to write
     * @return the future
     */
    @Override
    public CompletableFuture<Void> doWrite(UsageSnapshot snapshot) {

        // The consumer is called first. Its failure is logged and swallowed, so the returned
        // future reflects only the file write. The file write waits for the consumer's future, so
        // one that never completes also stops the file record.
        return
            notify(snapshot)
            .exceptionally(throwable -> {
                if (LOG.isErrorEnabled()) {
                    LOG.error(
                        CALL_TO_USAGE_CONSUMER_FAILED_MESSAGE,
                        theConsumer.getClass().getSimpleName(),
                        throwable);
                }
                // Returning null turns the consumer failure into a normal completion.
                return null;
            })
            .thenCompose(v -> super.doWrite(snapshot));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot snapshot) {
        // The consumer receives the inner snapshot, while the file receives the whole collected
        // snapshot as one record.
        return
            notify(snapshot.getCollectedUsageSnapshot())
            .exceptionally(throwable -> {
                if (LOG.isErrorEnabled()) {
                    LOG.error(
                        CALL_TO_USAGE_CONSUMER_FAILED_MESSAGE,
                        theConsumer.getClass().getSimpleName(),
                        throwable);
                }
                return null;
            })
            .thenCompose(v -> writeToFile(new CollectedUsageSnapshotUsageRecord(snapshot)));
    }

    /**
     * No logging here; failures are logged in the exceptionally stage of the callers.
     */
    private CompletableFuture<Void> notify(Object jsonObject) {
        try {
            return theConsumer.snapshot(theObjectToStringMapper.apply(jsonObject));
        } catch (Throwable ex) {
            return CompletableFutures.failedFuture(ex);
        }
    }
}
