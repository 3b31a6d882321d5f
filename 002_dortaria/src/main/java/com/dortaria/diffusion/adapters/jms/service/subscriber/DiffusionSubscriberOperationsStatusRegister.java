/*
 * Keeps the latest pause or resume status of one subscriber service and supplies the title and
 * description text for those statuses. Both register calls replace a single status item under the
 * object lock, so the last call wins and getStatusItem returns whichever item was set most
 * recently. Titles are built per service, while the descriptions are constants shared by every
 * service.
 */
package com.dortaria.diffusion.adapters.jms.service.subscriber;

import com.dortaria.adapters.common.gateway.operations.OperationsStatusRegister;
import com.dortaria.diffusion.gateway.Gateway;

import net.jcip.annotations.ThreadSafe;

/**
 * Implementation of {@link OperationsStatusRegister}.
 * Tracks the status of Operations for the Diffusion SubscriberService.
 */
@ThreadSafe
public final class DiffusionSubscriberOperationsStatusRegister implements OperationsStatusRegister {

    static final String STATUS_TITLE_PAUSE = "Subscriber service pausing";
    static final String STATUS_TITLE_RESUME = "Subscriber service resuming";

    static final String STATUS_DESC_PAUSE = "Pause operation invoked for Subscriber service. If available, "
            + "Diffusion topic subscriptions will be unsubscribed.";

    static final String STATUS_DESC_RESUME = "Resume operation invoked for Subscriber service. If available, "
            + "Diffusion topic subscriptions will be re-subscribed.";

    /**
     * Null until the first registerPauseStatus or registerResumeStatus call, so getStatusItem
     * returns null before then; each call overwrites it and no history is kept.
     */
    private Gateway.StatusItem statusItem;

    private final String serviceName;

    /**
     * Construct OperationsStatusRegister.
      * @param serviceName the name of the service this register relates to
     */
    public DiffusionSubscriberOperationsStatusRegister(final String serviceName) {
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
        // Puts the service name and a space before the fixed title, so service "orders" yields
        // "orders Subscriber service pausing".
        return new StringBuilder().append(serviceName).append(" ").append(STATUS_TITLE_PAUSE).toString();
    }

    @Override
    public String getResumeStatusTitle() {
        return new StringBuilder().append(serviceName).append(" ").append(STATUS_TITLE_RESUME).toString();
    }

    @Override
    public String getPauseStatusDesc() {
        // Returns the same text for every service, unlike the titles, which carry the service
        // name.
        return STATUS_DESC_PAUSE;
    }

    @Override
    public String getResumeStatusDesc() {
        return STATUS_DESC_RESUME;
    }
}
