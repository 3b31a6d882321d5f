/*
 * Copies the eight connection settings out of a fan-out connection configuration when constructed
 * and serves them back through the FanOutClientConnectionDetails getters. The ints are copied
 * once, so later changes to the configuration object are not seen by an existing instance. The
 * equals, hashCode and toString methods all work from the same eight values, so two instances
 * built from matching settings compare equal and hash alike.
 */
package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.api.config.FanOutConnectionConfig;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Connection details taken from a fan-out connection configuration.
 */
@Immutable
final class FanOutClientConnectionDetailsImpl implements FanOutClientConnectionDetails {
    private final int theConnectionTimeout;
    private final int theWriteTimeout;
    private final int theInputBufferSize;
    private final int theOutputBufferSize;
    private final int theRetryDelay;
    private final int theMaximumQueueSize;
    private final int theReconnectTimeout;
    private final int theRecoveryBufferSize;

    /**
     * Reads each value from the configuration exactly once, in field order; a null configuration
     * throws NullPointerException on the first read.
     */
    FanOutClientConnectionDetailsImpl(FanOutConnectionConfig fanoutConfig) {
        theConnectionTimeout = fanoutConfig.getConnectionTimeout();
        theWriteTimeout = fanoutConfig.getWriteTimeout();
        theInputBufferSize = fanoutConfig.getInputBufferSize();
        theOutputBufferSize = fanoutConfig.getOutputBufferSize();
        theRetryDelay = fanoutConfig.getRetryDelay();
        theMaximumQueueSize = fanoutConfig.getMaximumQueueSize();
        theReconnectTimeout = fanoutConfig.getReconnectTimeout();
        theRecoveryBufferSize = fanoutConfig.getRecoveryBufferSize();
    }

    @Override
    public int getConnectionTimeout() {
        return theConnectionTimeout;
    }

    @Override
    public int getWriteTimeout() {
        return theWriteTimeout;
    }

    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public int getRetryDelay() {
        return theRetryDelay;
    }

    @Override
    public int getMaximumQueueSize() {
        return theMaximumQueueSize;
    }

    @Override
    public int getReconnectTimeout() {
        return theReconnectTimeout;
    }

    @Override
    public int getRecoveryBufferSize() {
        return theRecoveryBufferSize;
    }

    /**
     * Hashes exactly the fields that equals compares, which keeps the equals and hashCode contract
     * when instances are used as map keys or set members.
     */
    @Override
    public int hashCode() {
        return Objects.hash(theConnectionTimeout, theWriteTimeout, theInputBufferSize, theOutputBufferSize,
                theRetryDelay, theMaximumQueueSize, theReconnectTimeout, theRecoveryBufferSize);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Exact class comparison instead of instanceof; because the class is final this only
        // admits other instances of this same class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        FanOutClientConnectionDetailsImpl other = (FanOutClientConnectionDetailsImpl) obj;
        // Every one of the eight settings must match; a difference in any single value, such as
        // retry delay alone, makes the objects unequal.
        return theConnectionTimeout == other.theConnectionTimeout
            && theWriteTimeout == other.theWriteTimeout
            && theInputBufferSize == other.theInputBufferSize
            && theOutputBufferSize == other.theOutputBufferSize
            && theRetryDelay == other.theRetryDelay
            && theMaximumQueueSize == other.theMaximumQueueSize
            && theReconnectTimeout == other.theReconnectTimeout
            && theRecoveryBufferSize == other.theRecoveryBufferSize;
    }

    @Override
    public String toString() {
        // 80 is only the builder's starting capacity; longer output makes it grow.
        final StringBuilder sb = new StringBuilder(80);
        // Short keys keep the text compact: a connection timeout of 5000 and a retry delay of 1000
        // render as FanOutClientConnectionDetailsImpl[CT=5000,WT=...,RD=1000,...].
        sb.append(getClass().getSimpleName())
            .append('[')
            .append("CT=").append(theConnectionTimeout)
            .append(",WT=").append(theWriteTimeout)
            .append(",IB=").append(theInputBufferSize)
            .append(",OB=").append(theOutputBufferSize)
            .append(",RD=").append(theRetryDelay)
            .append(",QS=").append(theMaximumQueueSize)
            .append(",RT=").append(theReconnectTimeout)
            .append(",RB=").append(theRecoveryBufferSize)
            .append(']');
        return sb.toString();
    }
}
