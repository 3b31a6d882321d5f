/*
 * Records the adapter's most recent pause or resume operation as a single status item and supplies
 * the fixed titles and descriptions for those two operations. The register and read methods share
 * this object's monitor, so a reader sees whichever of pause or resume was registered last. The
 * text getters return constants and take no lock.
 */
package com.dortaria.diffusion.adapters.jms.clients.gateway.operations;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Status register implementation for diffusion-jms adapter.
 *
 */
@ThreadSafe
public final class AdapterOperationsStatusRegister implements OperationsStatusRegister {

    static final String STATUS_TITLE_PAUSE = "Adapter pausing";
    static final String STATUS_TITLE_RESUME = "Adapter resuming";
    static final String STATUS_DESC_PAUSE =
        "Pause operation invoked. If available, JMS message consumers will be paused and Diffusion subscriptions "
            + "will be unsubscribed.";
    static final String STATUS_DESC_RESUME =
        "Resume operation invoked. If available, JMS message consumers will be resumed and Diffusion subscriptions "
            + "will be re-subscribed.";

    /**
     * Holds only the latest item; each register call replaces it, and it stays null until a pause
     * or resume is first registered.
     */
    private Gateway.StatusItem statusItem;

    @Override
    public synchronized void registerPauseStatus() {
        statusItem = createPauseStatusItem();
    }

    @Override
    public synchronized void registerResumeStatus() {
        statusItem = createResumedStatusItem();
    }

    /**
     * Returns null if no pause or resume has been registered yet.
     */
    @Override
    public synchronized Gateway.StatusItem getStatusItem() {
        return statusItem;
    }

    @Override
    public String getPauseStatusTitle() {
        return STATUS_TITLE_PAUSE;
    }

    @Override
    public String getResumeStatusTitle() {
        return STATUS_TITLE_RESUME;
    }

    @Override
    public String getPauseStatusDesc() {
        return STATUS_DESC_PAUSE;
    }

    @Override
    public String getResumeStatusDesc() {
        return STATUS_DESC_RESUME;
    }

}
