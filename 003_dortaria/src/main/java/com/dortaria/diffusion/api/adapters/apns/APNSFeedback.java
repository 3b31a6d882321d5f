package com.dortaria.diffusion.api.adapters.apns;

import java.util.Date;

/**
 * An item read from the APNS feedback service: a device that no longer
 * accepts notifications, and when the service found that out.
 */
@Deprecated
public final class APNSFeedback {

    private final Date theTime;
    private final String theDeviceToken;

    /**
     * Constructor.
     *
     * @param time when the device stopped accepting notifications
     * @param deviceToken the device token, in hexadecimal
     */
    public APNSFeedback(Date time, String deviceToken) {
        theTime = time;
        theDeviceToken = deviceToken;
    }

    /**
     * @return when the device stopped accepting notifications
     */
    public Date getTime() {
        return theTime;
    }

    /**
     * @return the device token, in hexadecimal
     */
    public String getDeviceToken() {
        return theDeviceToken;
    }

    @Override
    public String toString() {
        return "APNSFeedback [" + theDeviceToken + " at " + theTime + "]";
    }
}
