/*
 * Creates and caches one file-backed delay queue per delay value and removes the files of queues
 * no longer referenced. start deletes existing queue files from the store directory and begins a
 * cleanup that reruns every minute. delayQueueFor returns a live cached queue or builds a new one
 * over two fresh temporary files, recording it through a weak reference registered with a
 * reference queue. After a queue is garbage collected, cleanup receives its reference, drops the
 * cache entry and closes and deletes both of its files.
 */
package com.dortaria.diffusion.topics.delay.store;

import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.server.start.Directories;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.utils.ConfigurationUtils;
import com.dortaria.diffusion.utils.bytebuffer.DirectByteBufferPool;
import org.picocontainer.Startable;

import java.io.IOException;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Stores delayed topic events in files, with one delay queue per delay value.
 */
@ThreadSafe
public final class DelayStoreImpl implements DelayStore, Startable {
    private static final Logger LOG = I18nLogger.getLogger(DelayStoreImpl.class);

    /**
     * For a delay of 1000, createBuffer makes names such as A_1000ms_ followed by generated
     * characters and .delay, which this pattern matches.
     */
    private static final Pattern PATH_MATCHER = Pattern.compile("^[A|B]_\\d+ms_.*\\.delay");
    private static final long PRECISION = ConfigurationUtils.getLongSystemProperty(
        "diffusion.delaystore_precision",
        0);    // The number of milliseconds the time window should be extended

    private final TimeoutSupervisor timeoutSupervisor;
    private final Path delayStoreDirectory;
    private final DirectByteBufferPool bufferPool;
    private final DelayQueueDrain drain;

    /**
     * Maps each delay to a weak reference to its queue, so the cache alone does not keep a queue
     * alive.
     */
    @GuardedBy("cache")
    private final Map<Long, Key> cache = new HashMap<>();
    /**
     * Receives each Key after its queue has been garbage collected; clean polls it.
     */
    private final ReferenceQueue<DelayQueue> deadQueue = new ReferenceQueue<>();

    /**
     * Constructor
     *
     * @param timeoutSupervisor The timeout supervisor
     * @param bufferPool The buffer pool to use.
     * @param drain The drain to send delayed events to.
     */
    public DelayStoreImpl(
            Directories directories,
            TimeoutSupervisor timeoutSupervisor,
            DirectByteBufferPool bufferPool,
            DelayQueueDrain drain) throws IOException {
        this.timeoutSupervisor = timeoutSupervisor;
        this.bufferPool = bufferPool;
        // The directory is only resolved here; start creates it.
        this.delayStoreDirectory = directories.resolvePersistenceDirectory().resolve("delay_store");
        this.drain = drain;
    }

    @Override
    public void start(){
        // Matching files are deleted before any queue is created, since no queue of this instance
        // owns them.
        clearDirectory();
        scheduleClean();
    }

    private void scheduleClean() {
        timeoutSupervisor.scheduleTimeout(this::clean, 1, TimeUnit.MINUTES);
    }

    private void clearDirectory() {
        try {
            Files.createDirectories(delayStoreDirectory);
            // Depth 1 limits the walk to direct entries; the directory itself is dropped by the
            // regular-file check.
            try (Stream<Path> paths = Files.walk(delayStoreDirectory, 1)) {
                paths
                        .filter(DelayStoreImpl::looksLikeADelayQueuePath)
                        .forEach(DelayStoreImpl::deletePath);
            }
        } catch (IOException e) {
            throw new DelayStoreException(e);
        }
    }

    private static boolean looksLikeADelayQueuePath(Path path) {
        return Files.isRegularFile(path) && PATH_MATCHER.matcher(path.getFileName().toString()).matches();
    }

    private static void deletePath(Path path) {
        try {
            Files.delete(path);
        } catch (IOException e) {
            // A file that cannot be deleted is logged and skipped, so the remaining files are
            // still processed.
            LOG.warn("DELAY_QUEUE_FILE_REMOVAL_FAILURE", path, e);
        }
    }

    @Override
    public void stop() {
    }

    /**
     * Get the delay queue for this delay. Create if needed
     *
     * @param delayMilliseconds The delay, in ms.
     * @return The delay queue for that requested time delay
     */
    @Override
    public DelayQueueConsumer delayQueueFor(long delayMilliseconds) throws DelayQueueException {
        Long delay = delayMilliseconds;
        synchronized (cache) {
            // A cached entry is reused only if its queue is still reachable and not closed;
            // otherwise a new queue replaces it under the same delay.
            Key cachedKey = cache.get(delay);
            if (cachedKey != null) {
                DelayQueue existing = cachedKey.get();
                if (existing != null && !existing.isClosed()) {
                    return existing;
                }
            }
            FileBuffer bufferA = createBuffer("A", delay);
            FileBuffer bufferB = createBuffer("B", delay);
            DelayQueue queue = new DelayQueue(timeoutSupervisor, delay, drain, bufferA, bufferB, PRECISION);
            // Key holds strong references to both buffers so they can still be closed and deleted
            // after the queue is collected.
            cache.put(delay, new Key(queue, deadQueue, delay, bufferA, bufferB));
            return queue;
        }
    }

    private FileBuffer createBuffer(String qualifier, Long delay) throws DelayQueueException {
        try {
            Path path = Files.createTempFile(delayStoreDirectory, qualifier + "_" + delay + "ms_", ".delay");
            return new FileBuffer(path, bufferPool);
        } catch (IOException e) {
            throw new DelayQueueException(e);
        }
    }

    /**
     * Drains every collected queue reference, then reschedules itself one minute later.
     */
    private void clean(long now) {
        int removed = 0;
        while (true) {
            @SuppressWarnings("unchecked") Key key = (Key) deadQueue.poll();
            if (key == null) {
                LOG.trace("clean removed {} unused queues", removed);
                scheduleClean();
                return;
            }
            synchronized (cache) {
                // Removes the entry only if it still maps to this Key, so a newer queue cached for
                // the same delay stays.
                cache.remove(key.delay, key);
            }
            key.removeBuffers();
            removed++;
        }
    }

    private static class Key extends WeakReference<DelayQueue> {

        private final Long delay;
        private final FileBuffer bufferA;
        private final FileBuffer bufferB;

        Key(DelayQueue referent, ReferenceQueue<DelayQueue> referenceQueue, Long delay,
            FileBuffer bufferA, FileBuffer bufferB) {
            super(referent, referenceQueue);
            this.delay = delay;
            this.bufferA = bufferA;
            this.bufferB = bufferB;
        }

        public void removeBuffers() {
            bufferA.close();
            bufferB.close();
            bufferA.deleteFile();
            bufferB.deleteFile();
        }
    }
}
