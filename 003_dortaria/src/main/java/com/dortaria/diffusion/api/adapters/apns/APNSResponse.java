package com.dortaria.diffusion.api.adapters.apns;

/**
 * An error response from the APNS gateway to a notification sent with
 * {@link APNSServerConnection#send}: the identifier that send returned, and
 * the gateway's status code.
 */
@Deprecated
public final class APNSResponse {

    private final int theIdentifier;
    private final int theStatus;

    /**
     * Constructor.
     *
     * @param identifier the identifier of the notification
     * @param status the status code sent by the gateway
     */
    public APNSResponse(int identifier, int status) {
        theIdentifier = identifier;
        theStatus = status;
    }

    /**
     * @return the identifier of the notification
     */
    public int getIdentifier() {
        return theIdentifier;
    }

    /**
     * @return the status code sent by the gateway
     */
    public int getStatus() {
        return theStatus;
    }

    @Override
    public String toString() {
        return "APNSResponse [identifier=" + theIdentifier + ", status=" + theStatus + "]";
    }
}
