/*
 * Base for the stream proxies; it keeps no state of its own. Equality and hash code come from the
 * subclass's targetStream plus the concrete class, and isProxyFor lets callers find a proxy by its
 * client stream. A session close is reported to the stream as an error with SESSION_CLOSED.
 */
package com.dortaria.diffusion.client.internal.routing;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.client.callbacks.Stream;
import com.dortaria.diffusion.logs.i18n.I18nLogger;
import com.dortaria.diffusion.util.Objects;

import org.slf4j.Logger;

/**
 * Abstract base class for stream proxies.
 *
 */
/* package */ abstract class StreamProxyImpl implements StreamProxy {
    private static final Logger LOG = I18nLogger.getLogger(StreamProxyImpl.class);

    @Override
    public void onSessionClosed() {
        Stream stream = targetStream();
        try {
            // An exception from the stream's error callback is logged so it does not reach the
            // caller.
            stream.onError(ErrorReason.SESSION_CLOSED);
        }
        catch (Exception e) {
            LOG.error("TOPICS_STREAM_EXCEPTION", stream, e);
        }
    }

    @Override
    public boolean isProxyFor(Stream stream) {
        return targetStream().equals(stream);
    }

    /**
     * Log stream exception.
     *
     * @param ex Exception thrown by a client callback
     */
    protected final void logStreamException(Exception ex) {
        // The guard skips the targetStream lookup when error logging is disabled.
        if (LOG.isErrorEnabled()) {
            LOG.error("TOPICS_STREAM_EXCEPTION", targetStream(), ex);
        }
    }

    /**
     * @return Underlying client stream
     */
    protected abstract Stream targetStream();

    @Override
    public final int hashCode() {
        // The class is included so that the hash agrees with equals, which demands the same class.
        return Objects.hash(targetStream(), getClass());
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        // An exact class check means a Bytes proxy and a Content proxy over the same stream are
        // unequal, even though isProxyFor holds for both.
        if (o == null || (getClass() != o.getClass())) {
            return false;
        }

        StreamProxyImpl that = (StreamProxyImpl)o;
        return this.targetStream().equals(that.targetStream());
    }

}
