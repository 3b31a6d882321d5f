package com.dortaria.diffusion.data;

import com.dortaria.diffusion.io.bytes.IBytes;
import com.dortaria.diffusion.timeout.TimeoutSupervisor;
import com.dortaria.diffusion.topics.views.TopicViewEvaluationContextUpdate;

/**
 * Throttles the values and deltas received from a topic.
 *
 * @param <V> The value type.
 */
interface Throttler<V> {

    /**
     * Notifies the topic of a new value for the topic.
     *
     * @param currentContext The context detailing how the topic is affected.
     * @param binary The full binary value.
     */
    void onNewValue(TopicViewEvaluationContextUpdate currentContext, IBytes binary);

    /**
     * Notifies the topic that a new delta has been received for the topic.
     *
     * @param currentContext The context detailing how the topic is affected.
     * @param binary The binary delta value.
     * @param newSourceBinary The value of the evaluated source. This is the result of applying the delta
     * to the existing value of the source.
     */
    void onNewDelta(TopicViewEvaluationContextUpdate currentContext, IBytes binary, IBytes newSourceBinary);

    /**
     * Releases the throttler.
     *
     * @param time The time of release, used as the start of the next window.
     */
    void releaseThrottle(long time);

    /**
     * Closes the throttler.
     */
    void closeThrottler();

    /**
     * Combination of a Throttler and a topic that supports timeout
     * management for throttling periods.
     *
     * @param <V> class of updates this topic expects
     */
    interface ThrottlerCapableTopic<V> extends Throttler<V>, TimeoutSupervisor { }

}
