/*
 * Sends usage snapshots to a UsageConsumer as JSON strings rather than storing them on disk. Both
 * write methods go through notify, which turns the object into a JSON string with the mapper and
 * returns the consumer's future. For a collected snapshot, only the inner object is sent. The
 * instance setters, start and stop do nothing, so they may be called in any order or not at all.
 */
package com.dortaria.diffusion.usage.persistence;

import com.dortaria.diffusion.java8.CompletableFutures;
import com.dortaria.diffusion.usage.consumer.UsageConsumer;
import com.dortaria.diffusion.usage.json.ObjectToJsonStringMapper;
import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.CollectedUsageSnapshot;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementation of {@link UsageCollectorFileSystem} that passes the snapshots to a
 * configurable {@link UsageConsumer}.
 */
public class UsageCollectorConsumer implements UsageCollectorFileSystem {

    private static final Logger LOG = LoggerFactory.getLogger(UsageCollectorConsumer.class);

    private final ObjectToJsonStringMapper theObjectToStringMapper;

    private final UsageConsumer theConsumer;

    /**
     * Constructor.
     *
     * @param consumer the consumer
     */
    public UsageCollectorConsumer(UsageConsumer consumer) {
        // Uses the common JSON mapper, while UsageCollectorConsumerAndFileSystem uses the
        // collector mapper.
        this(UsageCommonJsonObjectMapperUtils.getObjectToJsonStringMapper(), consumer);
    }

    private UsageCollectorConsumer(
        ObjectToJsonStringMapper objectToStringMapper,
        UsageConsumer consumer) {
        theObjectToStringMapper = objectToStringMapper;
        theConsumer = consumer;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> write(CollectedUsageSnapshot collectedUsageSnapshot) {
        // Only the object returned by getCollectedUsageSnapshot is serialised, not the wrapping
        // collected snapshot.
        return notify(collectedUsageSnapshot.getCollectedUsageSnapshot());
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public CompletableFuture<Void> write(UsageSnapshot snapshot) {
        return notify(snapshot);
    }

    private CompletableFuture<Void> notify(Object jsonObject) {
        // Catching Throwable turns any failure of the mapper or of the consumer call into a failed
        // future and a logged error, so callers see errors only through the returned future and
        // never as a thrown exception.
        try {
            return theConsumer.snapshot(theObjectToStringMapper.apply(jsonObject));
        } catch (Throwable ex) {
            if (LOG.isErrorEnabled()) {
                LOG.error("Call to {} failed", theConsumer.getClass().getSimpleName(), ex);
            }

            return CompletableFutures.failedFuture(ex);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInstanceIdentifier(String instanceIdentifier) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void setInstanceStartTime(long instanceStartTime) {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void start() {
        // do nothing
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void stop() {
        // do nothing
    }
}
