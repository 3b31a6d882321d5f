/*
 * Holds the socket options for a connector: input and output buffer sizes, keep-alive, no-delay
 * and address reuse. Each setter calls failIfLocked before assigning, so a call rejected there or
 * by checkRange leaves the old value in place.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.SocketConditioningConfig;

public final class SocketConditioningConfigImpl extends ConfigImpl
    implements SocketConditioningConfig {

    /**
     * Both buffers default to 128 * 1024 = 131072. The setters accept 8 up to Integer.MAX_VALUE,
     * so 7 is rejected and 1048576 is stored.
     */
    private int theInputBufferSize = 128 * 1024;
    private int theOutputBufferSize = 128 * 1024;
    /**
     * All three flags start true, so a connector that never sets them has keep-alive, no-delay and
     * address reuse on.
     */
    private boolean thisKeepsAlive = true;
    private boolean thisHasNoDelay = true;
    private boolean thisReusesAddress = true;

    @Override
    public void setInputBufferSize(int size) throws ConfigException {
        failIfLocked();
        theInputBufferSize = checkRange("Input buffer size", size, 8, Integer.MAX_VALUE); // min:8, max:2147Mb
    }

    @Override
    public int getInputBufferSize() {
        return theInputBufferSize;
    }

    @Override
    public void setOutputBufferSize(int size) throws ConfigException {
        failIfLocked();
        theOutputBufferSize = checkRange("Output buffer size", size, 8, Integer.MAX_VALUE); // min:8, max:2147Mb
    }

    @Override
    public int getOutputBufferSize() {
        return theOutputBufferSize;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) throws ConfigException {
        failIfLocked();
        thisKeepsAlive = keepAlive;
    }

    @Override
    public boolean isKeepAlive() {
        return thisKeepsAlive;
    }

    @Override
    public void setNoDelay(boolean noDelay) throws ConfigException {
        failIfLocked();
        thisHasNoDelay = noDelay;
    }

    @Override
    public boolean isNoDelay() {
        return thisHasNoDelay;
    }

    @Override
    public void setReuseAddress(boolean reuseAddress) throws ConfigException {
        failIfLocked();
        thisReusesAddress = reuseAddress;
    }

    @Override
    public boolean isReuseAddress() {
        return thisReusesAddress;
    }
}
