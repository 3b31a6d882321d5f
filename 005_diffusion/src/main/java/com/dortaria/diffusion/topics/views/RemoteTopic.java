package com.dortaria.diffusion.topics.views;

import com.dortaria.diffusion.io.bytes.IBytes;

/**
 * An internal extension of the {@link ReferenceSource} interface that defines the calls required to update the
 * remote topic.
 */
public interface RemoteTopic extends ReferenceSource {

    /**
     * @return name of server hosting this remote topic
     */
    String getServerName();

    /**
     * Applies an update message.
     *
     * @param value the event's value
     */
    void applyUpdate(IBytes value);

    /**
     * Applies an delta message.
     *
     * @param delta the event's delta
     */
    void applyDelta(IBytes delta);

    /**
     * Called when a topic is removed.
     */
    void onRemoved();

}
