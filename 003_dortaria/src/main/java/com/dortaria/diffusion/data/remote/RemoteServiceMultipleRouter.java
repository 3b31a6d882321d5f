package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.api.ClientDetails;
import com.dortaria.diffusion.api.remote.RemoteServiceCloseReason;
import com.dortaria.diffusion.message.CommandMessage;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handle routing for a RemoteService when duplicate service mode is active.
 */
@SuppressWarnings("HardCodedStringLiteral")
public class RemoteServiceMultipleRouter extends RemoteServiceRouter {

    /**
     * Logger.
     */
    private static final Logger LOG = LoggerFactory.getLogger(RemoteServiceMultipleRouter.class);

    /**
     * The configured sources for the remote service topic.
     */
    private List<RemoteSource> theSources = new ArrayList<>();
    /**
     * The index of the source to which the next request message should be sent.
     */
    private int theNextRequestIndex = -1;

    /**
     * Sources other than the primary are kept in theSources, and the primary is never in that
     * list. When the primary is lost, the first entry of the list is promoted to primary.
     */
    public RemoteServiceMultipleRouter(
            RemoteServiceTopicDataImpl topicData,
            RemoteSource primarySource) {

        super(topicData, primarySource);
    }

    /**
     * Add a source to the list of available service sources.
     */
    synchronized void addSource(RemoteSource source) throws APIException {
        // A source may be registered only once in total, either as the primary or in the list, so
        // the primary has to be checked separately from the list.
        if (source.equals(getPrimarySource())) {
            throw new APIException("Source " + source + " is already registered as primary source");
        }
        for (RemoteSource aSource : theSources) {
            if (aSource.equals(source)) {
                throw new APIException("Source " + source + " already registered");
            }
        }
        theSources.add(source);
    }

    /**
     * Remove a source from the list of available service sources.
     */
    synchronized boolean removeSource(RemoteSource source) {
        RemoteSource primarySource = getPrimarySource();
        // Removing the primary promotes the first additional source. Only when no other source
        // remains is the service closed. A null reason closes it without sending N_SCL.
        if (source.equals(primarySource)) {
            //
            // If source is the last remaining source, remove topic
            //
            if (theSources.isEmpty()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Last source for '{}' removed - removing Topic", getService());
                }
                getService().closeService(null);
                setPrimarySource(null);
            } else {
                setPrimarySource(theSources.remove(0));
            }
            return true;
        } else {
            return theSources.remove(source);
        }
    }

    /**
     * @see RemoteServiceRouter#sendCommandToService(CommandMessage)
     */
    @Override
    boolean sendCommandToService(CommandMessage message) {
        RemoteSource primarySource = getPrimarySource();
        if (primarySource != null) {
            boolean sent = primarySource.send(message);
            //
            // If closing, send close message to all sources to be sure
            //
            if (message.getCommand().equals("N_SCL")) {
                // The close command also goes to every additional source. Only the primary's send
                // result is returned.
                List<RemoteSource> sources;
                synchronized (this) {
                    sources = new ArrayList<>(theSources);
                }
                for (RemoteSource source : sources) {
                    source.send(message);
                }
            }
            return sent;
        } else {
            return false;
        }
    }

    /**
     * @see RemoteServiceRouter#sendClientCommandToService
     */
    @Override
    boolean sendClientCommandToService(ClientDetails client, CommandMessage message) {
        RemoteSource primarySource = getPrimarySource();
        if (primarySource != null) {
            String clientId = client.getClientID();

            RemoteControlTopicDataImpl control = getService().getControlData();

            // Select source to handle request
            // Requests are distributed over the sources in turn
            // All other commands go to the primary source
            RemoteSource source;
            // Only N_REQ requests are spread across the sources. Every other client command is
            // sent to the primary.
            if (!message.getCommand().equals("N_REQ")) {
                source = primarySource;
            } else {
                source = selectNextSource();
                if (source == null) {
                    return false;
                }
            }

            // If the selected source does not know the client, register the client with it first,
            // as the service may not be able to handle requests for unknown sessions.
            if (!source.knowsClient(clientId)) {
                if (!control.sendClientMessageToSource(source, client)) {
                    return false;
                }
            }
            return source.send(message);
        } else {
            return false;
        }
    }

    /**
     * Round robin over the primary and then the list, where index -1 means the primary is next.
     * With primary P and sources [A, B], the calls return P, A, B, P, A, and so on. If the list
     * has shrunk below the index, the cycle restarts at the primary. Returns null only when there
     * is no primary.
     */
    private synchronized RemoteSource selectNextSource() {
        // Select the next service provider in turn, starting with the primary source
        // and then each of the other sources, before starting over again.
        RemoteSource source;
        if (theNextRequestIndex == -1) {
            source = getPrimarySource();
            if (source == null) {
                return null;
            }
            theNextRequestIndex = 0;
        } else if (theNextRequestIndex < theSources.size()) {
            source = theSources.get(theNextRequestIndex);
            theNextRequestIndex++;
        } else {
            theNextRequestIndex = -1;
            source = selectNextSource();
        }
        return source;
    }

    /**
     * @see RemoteServiceRouter#topicRemoved()
     */
    @Override
    void topicRemoved() {
        RemoteSource primarySource = getPrimarySource();
        // Every source is closed, relay sources included, unlike the single router.
        if (primarySource != null) {
            primarySource.close(RemoteServiceCloseReason.UNKNOWN);
        }
        List<RemoteSource> sources;
        synchronized (this) {
            sources = new ArrayList<>(theSources);
        }
        for (RemoteSource source : sources) {
            source.close(RemoteServiceCloseReason.UNKNOWN);
        }
    }

    /**
     * @see RemoteServiceRouter#sourceClosed(RemoteSource, RemoteServiceCloseReason)
     */
    @Override
    synchronized void sourceClosed(RemoteSource source, RemoteServiceCloseReason reason) {
        RemoteSource primarySource = getPrimarySource();
        if (primarySource == source) {
            // Compares by identity, whereas removeSource uses equals. A closed primary is replaced
            // by the first additional source. Only when none is left is the service closed with
            // the given reason.
            primarySource = theSources.isEmpty() ? null : theSources.remove(0);
            setPrimarySource(null);
            if (primarySource != null) {
                setPrimarySource(primarySource);
            } else {
                // no source left
                getService().closeService(reason);
            }
        } else {
            theSources.remove(source);
        }
    }
}
