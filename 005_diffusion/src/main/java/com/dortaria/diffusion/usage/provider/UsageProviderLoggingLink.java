/*
 * Writes each snapshot given to the link as one INFO log line of JSON and reports success at once
 * with an already completed future. sendSnapshot and close both go through the private log helper,
 * start does nothing, and no state is kept between calls.
 */
package com.dortaria.diffusion.usage.provider;

import com.dortaria.diffusion.usage.json.UsageCommonJsonObjectMapperUtils;
import com.dortaria.diffusion.usage.snapshot.UsageSnapshot;

import java.util.concurrent.CompletableFuture;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link UsageProviderLink} that logs snapshots as JSON to the logging
 * system.
 */
public class UsageProviderLoggingLink implements UsageProviderLink {
    private static final Logger LOG =
        LoggerFactory.getLogger(UsageProviderLoggingLink.class);

    @Override
    public void start() {
    }

    @Override
    public CompletableFuture<Void> sendSnapshot(UsageSnapshot context) {
        log(context);
        return CompletableFuture.completedFuture(null);
    }

    @Override
    public CompletableFuture<Void> close(UsageSnapshot context) {
        log(context);
        return CompletableFuture.completedFuture(null);
    }

    private void log(Object jsonObject) {
        // When INFO is off, the JSON conversion is skipped entirely.
        if (LOG.isInfoEnabled()) {
            LOG.info("{}\n",
                UsageCommonJsonObjectMapperUtils
                    .getObjectToJsonStringMapper()
                    .apply(jsonObject));
        }
    }
}
