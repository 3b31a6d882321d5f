/*
 * Holds the single status item a publisher service reports for pause and resume operations, and
 * supplies the titles and descriptions used with it. Register calls replace the item under the
 * object's lock, so readers see only the latest one. Titles put the service name in front of fixed
 * phrases.
 */
package com.dortaria.diffusion.adapters.jms.service.publisher;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Concrete implementation of
 * {@link com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister OperationsStatusRegister}
 * for JMS Diffusion Publisher services.
 *
 */
@ThreadSafe
public final class DiffusionPublisherOperationsStatusRegister implements OperationsStatusRegister {

    static final String STATUS_TITLE_PAUSE = "Publisher service pausing";
    static final String STATUS_TITLE_RESUME = "Publisher service resuming";
    static final String STATUS_DESC_PAUSE = "Pause operation invoked for Publisher service. "
        + "If available, JMS message consumers will be paused.";
    static final String STATUS_DESC_RESUME = "Resume operation invoked for Publisher service. "
        + "If available, JMS message consumers will be resumed.";

    /**
     * Null until the first pause or resume is registered; each registration overwrites the
     * previous item rather than adding to it.
     */
    private Gateway.StatusItem statusItem;
    private final String serviceName;

    public DiffusionPublisherOperationsStatusRegister(String serviceName){
        this.serviceName = serviceName;
    }

    @Override
    public synchronized void registerPauseStatus() {
        statusItem = createPauseStatusItem();
    }

    @Override
    public synchronized void registerResumeStatus() {
        statusItem = createResumedStatusItem();
    }

    @Override
    public synchronized Gateway.StatusItem getStatusItem() {
        return statusItem;
    }

    @Override
    public String getPauseStatusTitle() {
        // No lock is needed because the result depends only on final fields. For service name
        // "prices" this returns "prices Publisher service pausing".
        return serviceName + " " + STATUS_TITLE_PAUSE;
    }

    @Override
    public String getResumeStatusTitle() {
        return serviceName + " " + STATUS_TITLE_RESUME;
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
