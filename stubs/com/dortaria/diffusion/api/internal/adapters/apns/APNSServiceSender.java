/*
 * Stand-in for the network side of the Apple Push Notification Service, an outside server that
 * can't be had here. It sends nothing: it logs what would be sent and reports it unsent, reports
 * no connection, and reads no feedback.
 */
package com.dortaria.diffusion.api.internal.adapters.apns;

import com.dortaria.diffusion.api.adapters.apns.APNSFeedbackListener;
import com.dortaria.diffusion.api.adapters.apns.APNSResponseListener;
import com.dortaria.diffusion.xmlproperties.pushnotification.APNSDefinition;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Logs notifications instead of sending them to the APNS service.
 */
final class APNSServiceSender implements APNSAdapterInstance.Sender {

    private static final Logger LOG =
        LoggerFactory.getLogger(APNSServiceSender.class);

    @Override
    public boolean send(APNSDefinition theDefinition, int theIdentifier,
        byte[] theNotificationBytes, String theDeviceToken,
        Date theExpiryDate, APNSResponseListener theResponses) {
        LOG.warn("APNS service not available: notification {} ({} bytes) to {} "
            + "for definition {}, expiry {}, not sent", theIdentifier,
            theNotificationBytes.length, theDeviceToken,
            theDefinition.getName(), theExpiryDate);
        return false;
    }

    @Override
    public boolean isConnected(APNSDefinition theDefinition) {
        return false;
    }

    @Override
    public void readFeedback(APNSDefinition theDefinition,
        APNSFeedbackListener theFeedback) {
        LOG.warn("APNS feedback service not available for definition {}",
            theDefinition.getName());
    }
}
