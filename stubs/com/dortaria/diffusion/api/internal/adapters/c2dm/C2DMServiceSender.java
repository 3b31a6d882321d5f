/*
 * Stand-in for the network side of Google's Cloud to Device Messaging service, an outside server
 * that can't be had here. It sends nothing: it logs what would be sent and reports it unsent,
 * and reports no authentication.
 */
package com.dortaria.diffusion.api.internal.adapters.c2dm;

import com.dortaria.diffusion.xmlproperties.pushnotification.C2DMDefinition;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs messages instead of sending them to the C2DM service.
 */
final class C2DMServiceSender implements C2DMAdapterInstance.Sender {

    private static final Logger LOG =
        LoggerFactory.getLogger(C2DMServiceSender.class);

    @Override
    public String send(C2DMDefinition theDefinition, String theRegistrationID,
        Map<String, String> theHeaders, String theCollapseKey) {
        LOG.warn("C2DM service not available: message {} to {} for definition {}, "
            + "collapse key {}, not sent", theHeaders, theRegistrationID,
            theDefinition.getName(), theCollapseKey);
        return null;
    }

    @Override
    public boolean isAuthenticated(C2DMDefinition theDefinition) {
        return false;
    }
}
