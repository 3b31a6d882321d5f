package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.server.dispatch.Partition0ServiceRouter;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.replication.logging.SerialisedObjectReplicationLogger;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.replication.AbstractReplaceableReplicationServices;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

/**
 * Serialised object cluster services for topic views.
 */
@ThreadSafe
public final class ReplicationTopicViewServicesImpl
    extends AbstractReplaceableReplicationServices<TopicViewServicesImpl, TopicViewModel> {

    /**
     * Constructor.
     *
     * @param delegate                {@link TopicViewServicesImpl}
     * @param fileStore               {@link TopicViewFileStore}
     * @param partition0ServiceRouter {@link Partition0ServiceRouter}
     * @param multiplexerManager      {@link MultiplexerManager}
     * @param replicationLogger       {@link SerialisedObjectReplicationLogger}
     * @param serialiser              {@link TopicViewPersistenceSerialiser}
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewServicesImpl delegate,
        TopicViewFileStore fileStore,
        Partition0ServiceRouter partition0ServiceRouter,
        MultiplexerManager multiplexerManager,
        SerialisedObjectReplicationLogger replicationLogger,
        TopicViewPersistenceSerialiser serialiser) {

        super(delegate,
            fileStore,
            serialiser,
            partition0ServiceRouter,
            multiplexerManager,
            replicationLogger,
            Collections.singletonList(SerialisedKey.Type.TOPIC_VIEW));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterViews) {
        synchronized (getDelegate()) {
            final Set<String> localNames = getDelegate().getTopicViews().stream()
                .map(TopicViewModel::getName)
                .collect(Collectors.toSet());
            for (SerialisedObject clusterView : clusterViews) {
                try {
                    final TopicViewModel view = getSerializer().deserialise(clusterView);
                    getDelegate().replaceLocal(view);
                    localNames.remove(view.getName());
                    getMultiplexerManager().broadcast(state -> state.serialisedObject(clusterView));
                }
                catch (SerialisedObjectException ex) {
                    logError(clusterView.getKey(), ex);
                }
            }
            // Views absent from the cluster are removed locally only
            localNames.forEach(getDelegate()::removeLocal);
        }
    }
}
