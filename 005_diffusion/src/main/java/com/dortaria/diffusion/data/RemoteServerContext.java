package com.dortaria.diffusion.data;

import com.dortaria.diffusion.api.internal.topic.TopicContext;
import com.dortaria.diffusion.statistics.RemoteServerMetrics;

/**
 * Interface through which topics can find information about a remote server
 *
 */
public interface RemoteServerContext {

    /**
     * The remote server's name.
     *
     * @return the name
     */
    String getServerName();

    /**
     * The remote server's topic context.
     *
     * @return the topic context
     */
    TopicContext getTopicContext();

    /**
     * @return the remote server's metrics.
     */
    RemoteServerMetrics getMetrics();
}
