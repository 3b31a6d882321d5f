package com.dortaria.diffusion.topics.views.management;

import com.dortaria.diffusion.command.commands.routing.SerialisedKey;
import com.dortaria.diffusion.command.commands.routing.SerialisedObject;
import com.dortaria.diffusion.command.commands.routing.SerialisedObjectClusterServices;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.multiplexer.server.MultiplexerManager;
import com.dortaria.diffusion.persistence.serialisers.SerialisedObjectException;
import com.dortaria.diffusion.persistence.serialisers.TopicViewPersistenceSerialiser;
import com.dortaria.diffusion.topics.views.TopicViewModel;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Serialised object cluster services for topic views. The views are held by
 * the server's {@link TopicViewServicesImpl}, which starts on its own, and
 * stored in its file store.
 */
@ThreadSafe
public final class ReplicationTopicViewServicesImpl implements SerialisedObjectClusterServices {

    private static final Logger LOG = I18nLogger.getLogger(ReplicationTopicViewServicesImpl.class);

    private final TopicViewServicesImpl theDelegate;
    private final TopicViewFileStore theFileStore;
    private final MultiplexerManager theMultiplexerManager;
    private final TopicViewPersistenceSerialiser theSerialiser;

    /**
     * Constructor.
     *
     * @param delegate           the topic view services holding the views
     * @param fileStore          {@link TopicViewFileStore}
     * @param multiplexerManager {@link MultiplexerManager}
     * @param serialiser         {@link TopicViewPersistenceSerialiser}
     */
    public ReplicationTopicViewServicesImpl(
        TopicViewServicesImpl delegate,
        TopicViewFileStore fileStore,
        MultiplexerManager multiplexerManager,
        TopicViewPersistenceSerialiser serialiser) {
        theDelegate = delegate;
        theFileStore = fileStore;
        theMultiplexerManager = multiplexerManager;
        theSerialiser = serialiser;
    }

    @Override
    public void replaceFromCluster(SerialisedObject serialisedObject) throws SerialisedObjectException {
        theDelegate.replaceLocal(theSerialiser.deserialise(serialisedObject));
    }

    @Override
    public void recoverFromCluster(List<SerialisedObject> clusterViews) {
        synchronized (theDelegate) {
            final Set<String> localNames = theDelegate.getTopicViews().stream()
                .map(TopicViewModel::getName)
                .collect(Collectors.toSet());
            for (SerialisedObject clusterView : clusterViews) {
                try {
                    final TopicViewModel view = theSerialiser.deserialise(clusterView);
                    theDelegate.replaceLocal(view);
                    localNames.remove(view.getName());
                    theMultiplexerManager.broadcast(state -> state.serialisedObject(clusterView));
                }
                catch (SerialisedObjectException ex) {
                    LOG.error("CLUSTERING_FAILED_TO_RESTORE_SERIALISABLE_OBJECT", clusterView.getKey(), ex); //NON-NLS
                }
            }
            // Views absent from the cluster are removed locally only
            localNames.forEach(theDelegate::removeLocal);
        }
    }

    @Override
    public void removeFromCluster(String name) {
        theDelegate.removeLocal(name);
    }

    @Override
    public List<SerialisedObject> getLocalObjects() {
        return theFileStore.getObjectsSnapshot();
    }

    @Override
    public List<SerialisedKey.Type> getTypes() {
        return Collections.singletonList(SerialisedKey.Type.TOPIC_VIEW);
    }
}
