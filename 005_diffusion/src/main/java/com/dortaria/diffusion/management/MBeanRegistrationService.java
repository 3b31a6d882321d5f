package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.metrics.PrometheusMBean;
import org.picocontainer.Startable;

import java.util.List;

/**
 * Registers PrometheusMBeans with the management service using the type of
 * their documented interface.
 */
public final class MBeanRegistrationService implements Startable {

    private final ManagementService managementService;
    private final List<PrometheusMBean> mBeans;

    /**
     * Constructor.
     *
     * @param managementService the management service for registering with
     * @param mBeans the mBeans to register
     */
    public MBeanRegistrationService(
            ManagementService managementService,
            List<PrometheusMBean> mBeans) {
        this.managementService = managementService;
        this.mBeans = mBeans;
    }

    @Override
    public void start() {
        // Each documented interface must carry DocumentedMBean, whose type becomes the MBean's
        // type key. getAnnotation returns null otherwise and start fails, leaving later beans
        // unregistered.
        for (PrometheusMBean mBean : mBeans) {
            @SuppressWarnings("unchecked")
            final Class<PrometheusMBean> documentedInterface =
                (Class<PrometheusMBean>) PrometheusMBean.getDocumentedInterface(mBean);
            managementService.register(
                mBean,
                documentedInterface,
                documentedInterface.getAnnotation(DocumentedMBean.class).type());
        }
    }

    @Override
    public void stop() {
        // Nothing to stop
    }
}
