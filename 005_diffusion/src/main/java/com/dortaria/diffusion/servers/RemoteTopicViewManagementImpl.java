package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.topics.views.ReferenceTopic;
import com.dortaria.diffusion.topics.views.RemoteTopic;
import com.dortaria.diffusion.topics.views.TopicViewContextFactory;
import com.dortaria.diffusion.topics.views.TopicViewModel;
import com.dortaria.diffusion.topics.views.management.ReferenceSourceMappings;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.jcip.annotations.GuardedBy;
import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of the interface for topic views connected to remote servers.
 */
@ThreadSafe
public final class RemoteTopicViewManagementImpl implements RemoteTopicViewManagement {

    private final RemoteServerTopicManagerFactory theTopicManagerFactory;

    private final RemoteServerRegistry theRemoteServerRegistry;

    /**
     * The topic managers, mapped by remote server name.
     */
    @GuardedBy("this")
    private final Map<String, RemoteServerTopicManager> theTopicManagers = new HashMap<>();

    public RemoteTopicViewManagementImpl(
        RemoteServerTopicManagerFactory topicManagerFactory,
        RemoteServerRegistry remoteServerRegistry) {

        theTopicManagerFactory = topicManagerFactory;
        theRemoteServerRegistry = remoteServerRegistry;
    }

    @Override
    public synchronized void onRemoteTopicViewAdded(TopicViewModel topicView) {
        // The manager for a server is created and registered the first time a view names that
        // server; later views reuse it.
        getOrCreateTopicManager(topicView.getServerName().get()).addRemoteTopicView(topicView);
    }

    @Override
    public synchronized void onRemoteTopicViewRemoved(
        TopicViewModel topicView,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {

        // A removal for a server with no manager does nothing, so removing a view twice is a
        // no-op.
        final RemoteServerTopicManager topicManager = theTopicManagers.get(topicView.getServerName().get());
        if (topicManager != null) {
            removeRemoteTopicViewFromManager(topicManager, topicView.getName(), sourceMappings, toRemove);
        }
    }

    @Override
    public synchronized void onRemoteTopicViewReplaced(
        TopicViewModel oldView,
        TopicViewModel newView,
        Consumer<ReferenceTopic> toRemove,
        ReferenceSourceMappings sourceMappings,
        TopicViewContextFactory contextFactory) {

        final String oldServerName = oldView.getServerName().get();
        final RemoteServerTopicManager oldTopicManager = theTopicManagers.get(oldServerName);
        // The old view must have been added earlier. With assertions disabled, a missing manager
        // fails with NullPointerException at its first use below.
        assert(oldTopicManager != null);

        final String newServerName = newView.getServerName().get();
        if (oldServerName.equals(newServerName)) {

            // The views are for the same remote server
            oldTopicManager.replaceRemoteTopicView(newView, sourceMappings, toRemove, contextFactory);
        } else {

            // The views are for different remote servers
            removeRemoteTopicViewFromManager(oldTopicManager, oldView.getName(), sourceMappings, toRemove);
            // The old manager is handled first. If that was its last view, it is disposed and
            // unmapped before the new server's manager is looked up or created.
            getOrCreateTopicManager(newServerName).insertRemoteTopicView(newView, contextFactory);
        }
    }

    @Override
    public synchronized void onRemoteTopicViewInserted(TopicViewModel newView, TopicViewContextFactory contextFactory) {
        getOrCreateTopicManager(newView.getServerName().get()).insertRemoteTopicView(newView, contextFactory);
    }

    @Override
    public synchronized void reevaluateRemoteTopicViewForAdds(TopicViewModel topicView) {
        final RemoteServerTopicManager manager = theTopicManagers.get(topicView.getServerName().get());
        if (manager != null) {
            manager.reevaluateTopicViewForAdds(topicView);
        }
    }

    @Override
    public synchronized RemoteTopic getRemoteTopic(String serverName, String path) {
        final RemoteServerTopicManager manager = theTopicManagers.get(serverName);
        // Null when no view for that server is currently registered.
        return manager != null ? manager.getRemoteTopic(path) : null;
    }

    @Override
    public synchronized RemoteTopic getRemoteTopic(String serverName, int topicId) {
        final RemoteServerTopicManager manager = theTopicManagers.get(serverName);
        return manager != null ? manager.getRemoteTopic(topicId) : null;
    }

    /**
     * Notifies the topic manager that a remote topic view has been removed. If the manager reports that it is no
     * longer needed, the manager is removed from this object and disposed.
     *
     * @param topicManager The remote server topic manager to notify of view removal
     * @param viewName The unqualified TopicView name (within the server)
     * @param sourceMappings The mappings to unregister topic sources from
     * @param toRemove The observer that receives notification of removed topics
     */
    private void removeRemoteTopicViewFromManager(
        RemoteServerTopicManager topicManager,
        String viewName,
        ReferenceSourceMappings sourceMappings,
        Consumer<ReferenceTopic> toRemove) {

        // The manager reports whether it still has views. It is unmapped before being disposed, so
        // no caller holding this lock can reach a disposed manager.
        if (topicManager.removeRemoteTopicView(viewName, sourceMappings, toRemove)) {
            theTopicManagers.remove(topicManager.getServerName());
            topicManager.dispose();
        }
    }

    /**
     * Get or create a topic manager for the given server name.
     *
     * @param serverName The remote server name
     * @return The manager
     */
    private RemoteServerTopicManager getOrCreateTopicManager(String serverName) {
        // Only called with this object's lock held, because the HashMap is not thread-safe. The
        // factory and register() run inside computeIfAbsent, so they must not modify
        // theTopicManagers.
        return theTopicManagers.computeIfAbsent(serverName, name -> {
            RemoteServerTopicManager tm = theTopicManagerFactory.createRemoteServerTopicManager(serverName);
            tm.register(theRemoteServerRegistry);
            return tm;
        });
    }

}
