package com.dortaria.diffusion.client.features.impl;

import com.dortaria.diffusion.client.internal.session.InternalSession;
import com.dortaria.diffusion.client.internal.session.SessionErrorImpl;
import com.dortaria.diffusion.command.sender.ReferenceCallback;
import com.dortaria.diffusion.command.sender.ServiceReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A simple callback that passes on command failures to the session handler.
 * 
 * @param <R> response type
 */
public class NotifySessionHandlerOnFailure<R> implements ReferenceCallback<R> {

    private static final Logger LOG = LoggerFactory.getLogger(NotifySessionHandlerOnFailure.class);
    
    private final InternalSession session;
    private final String serviceDescription;
    
    /**
     * Constructor
     * 
     * @param session The current session
     * @param service Service that failed
     */
    public NotifySessionHandlerOnFailure(InternalSession session, ServiceReference<?, R> service) {
        this.session = session;
        // The service description is captured once, at construction, and used both for tracing and
        // for the error text.
        this.serviceDescription = service.toString();
    }

    @Override
    public void onResponse(R response) {
        // A successful response is only traced; the session handler is not involved.
        LOG.trace("{} received response {}", serviceDescription, response);
    }
    
    @Override
    public void onFailure() {
        // Any failure is reported to the session's error handler as "Failed to invoke " plus the
        // service description. No further cause is available in the callback.
        session.getErrorHandler().notifyError(new SessionErrorImpl("Failed to invoke " + serviceDescription));
    }
}
