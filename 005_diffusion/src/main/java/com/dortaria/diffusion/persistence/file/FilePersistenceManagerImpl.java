/*
 * Starts and stops file persistence for the server. Start submits one background task that, under
 * the manager's lock, restores topics from the store and then starts compaction and topic removal
 * monitoring. Stop halts compaction and then closes the logger, the store and removal monitoring.
 * A non-null compaction service field marks the manager as started.
 */
package com.dortaria.diffusion.persistence.file;

import com.dortaria.diffusion.persistence.file.logging.FileLogger;
import com.dortaria.diffusion.threads.ServerThreadPools;
import com.dortaria.diffusion.topic.TopicServices;
import com.dortaria.diffusion.topics.removal.TopicRemovalManager;
import org.picocontainer.Startable;

import java.util.concurrent.ScheduledExecutorService;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link FilePersistenceManager}.
 *
 */
@ThreadSafe
public final class FilePersistenceManagerImpl implements FilePersistenceManager, Startable {
    private final PersistenceFileStore theStore;
    private final ScheduledExecutorService theExecutorService;
    private final TopicServices theTopicServices;
    private final TopicRemovalManager theTopicRemovalManager;
    private final FileLogger theFileLogger;

    @GuardedBy("this")
    private PersistenceFileCompactionService theCompactionService;

    /**
     * Constructor.
     *
     * @param serverThreadPools the server thread pools
     * @param store the file store
     * @param topicServices the topic services
     * @param topicRemovalManager the topic removal manager
     * @param fileLogger the file logger
     */
    public FilePersistenceManagerImpl(
            ServerThreadPools serverThreadPools,
            PersistenceFileStore store,
            TopicServices topicServices,
            TopicRemovalManager topicRemovalManager,
            FileLogger fileLogger) {
        this.theStore = store;
        this.theExecutorService = serverThreadPools.getBackgroundThreadPool();
        this.theTopicServices = topicServices;
        this.theTopicRemovalManager = topicRemovalManager;
        this.theFileLogger = fileLogger;
    }

    @Override
    public synchronized void start() {
        // Calling start again while started does nothing.
        if (theCompactionService != null) {
            return;
        }

        final PersistenceFileCompactionService compactionService = // NOSONAR

            new PersistenceFileCompactionService(theStore, theExecutorService);

        theExecutorService.submit(() -> {
            synchronized (this) {
                // The task does nothing if stop, or stop followed by a new start, replaced the
                // service before it ran. The field is assigned below after submit, but the task
                // cannot read it early because start still holds this lock.
                if (theCompactionService != compactionService) {
                    return;
                }
                // Restore completes before compaction starts and before removal monitoring begins,
                // all inside this one locked block.
                theStore.restore(theTopicServices);
                compactionService.start();
                theTopicRemovalManager.startMonitoring();
            }
        });

        theCompactionService = compactionService;
    }

    @Override
    public synchronized void stop() {
        if (theCompactionService != null) {
            theCompactionService.stop();
            theCompactionService = null;
        }
        // The logger is disabled before the store closes, so later topic events append nothing to
        // the closed store.
        theFileLogger.close();
        theStore.close();
        theTopicRemovalManager.stopMonitoring();
    }
}
