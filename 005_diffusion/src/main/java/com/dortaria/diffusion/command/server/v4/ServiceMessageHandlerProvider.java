package com.dortaria.diffusion.command.server.v4;

import com.dortaria.diffusion.clients.ClientSession;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.io.serialisation.SerialisationContext;
import com.dortaria.diffusion.metrics.ServiceMetrics;
import com.dortaria.diffusion.v4.adapters.ServiceAdapter;
import com.dortaria.diffusion.v4.adapters.ServiceMessageHandler;
import org.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Provides the handler of the service messages of client sessions: it
 * dispatches their requests to the server's {@link ServiceImplementations},
 * or to the server of the cluster that the router gives.
 *
 */
@Immutable
public final class ServiceMessageHandlerProvider extends ProviderAdapter {

    /**
     * Construct the handler.
     *
     * @param services the server's services
     * @param serialisers the serialisation context
     * @param router routes the requests
     * @param metrics the service metrics, which count the requests
     *
     * @return the handler
     */
    public ServiceMessageHandler<ClientSession> provide(
        ServiceImplementations services,
        SerialisationContext serialisers,
        ServiceRouter router,
        ServiceMetrics<InternalClient> metrics) {
        return new ServiceAdapter<>(
            services,
            services.getDefinitions(),
            serialisers,
            new ClientSessionServiceContext(router, services.getDefinitions(), serialisers, metrics));
    }
}
