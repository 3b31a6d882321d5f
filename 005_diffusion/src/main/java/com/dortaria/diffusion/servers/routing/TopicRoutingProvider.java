package com.dortaria.diffusion.servers.routing;

import com.dortaria.diffusion.api.internal.connection.InternalConnectionType;
import com.dortaria.diffusion.client.internal.routing.InternedTopicSpecifications;
import com.dortaria.diffusion.client.internal.routing.TopicRouting;
import com.dortaria.diffusion.client.internal.routing.TopicRoutingImpl;
import com.dortaria.diffusion.datatype.DataTypes;
import com.dortaria.diffusion.datatype.impl.TopicTypeToDataType;
import com.dortaria.diffusion.util.concurrent.threads.CommonThreadPools;
import org.picocontainer.injectors.ProviderAdapter;

import net.jcip.annotations.Immutable;

/**
 * Provides the appropriate {@link TopicRouting} for the session.
 *
 */
@Immutable
public final class TopicRoutingProvider extends ProviderAdapter {

    /**
     * Provide singleton instance.
     */
    public static final TopicRoutingProvider INSTANCE = new TopicRoutingProvider();

    /**
     * Only INSTANCE exists.
     */
    private TopicRoutingProvider() {
    }

    /**
     * Provide a {@link TopicRouting} for the given session.
     *
     * @param connectionType the session connection type
     * @param dataTypes the registered data types
     * @param topicTypeToDataType the configured auto data types.
     * @param threadPools the shared thread pools
     * @param internedSpecifications the shared topic specifications
     * @return the {@link TopicRouting} for the session
     */
    public TopicRouting provide(
            InternalConnectionType connectionType,
            DataTypes dataTypes,
            TopicTypeToDataType topicTypeToDataType,
            CommonThreadPools threadPools,
            InternedTopicSpecifications internedSpecifications) {
        // Remote server sessions are checked first. They get routing that tracks paths so topic
        // removal state can be queried and notified.
        if (connectionType.isRemoteServer()) {
            return new RemoteServerTopicRoutingImpl(
                    dataTypes,
                    topicTypeToDataType,
                    threadPools,
                    internedSpecifications);
        }
        else if (connectionType == InternalConnectionType.USAGE_PROVIDER_CLIENT) {
            // Usage provider sessions ignore data types, thread pools and specifications. They
            // only send usage snapshots.
            return new UsageProviderTopicRoutingImpl();
        }
        else {
            // Every other connection type gets plain routing.
            return new TopicRoutingImpl(dataTypes, topicTypeToDataType, threadPools, internedSpecifications);
        }
    }
}
