package com.dortaria.diffusion.data.remote;

/**
 * The stats MBean for an Edge RemoteServiceTopicData topic.
 */
public interface RemoteServiceTopicDataEdgeImplMBean {
}
