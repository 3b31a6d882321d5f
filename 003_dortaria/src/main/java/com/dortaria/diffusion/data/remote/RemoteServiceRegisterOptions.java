package com.dortaria.diffusion.data.remote;

import com.dortaria.diffusion.api.APIException;
import com.dortaria.diffusion.message.CommandMessage;

/**
 * Holds register options for a Remote Service.
 * Initialized from values in the received N_REG command.
 */
public class RemoteServiceRegisterOptions {

    /**
     * The protocol version used by the Remote Service.
     */
    private int theProtocolVersion;
    /**
     * Domain topic name of the remote service.
     */
    private String theDomainTopicName;
    /**
     * Whether the remote control will notify about configured clients.
     */
    private boolean thisDoesClientNotifications = false;
    /**
     * Whether the SessionResolver is registered for non-configured client subscriptions.
     */
    private boolean thisAuthSubscribesClients = false;
    /**
     * Whether the SessionResolver is registered for non-configured client selector subscriptions.
     */
    private boolean thisRoutesSelectorSubscribes = false;
    /**
     * Whether the server is running in duplicate service mode.
     */
    private boolean thisIsInDuplicateServiceMode = false;

    /**
     * Headers are read by position: 0 is the protocol version and is required, 1 is the domain
     * name, and 2 to 5 are boolean flags. A flag whose header is absent stays false.
     */
    public RemoteServiceRegisterOptions(CommandMessage message) throws APIException {

        // Get protocol level
        try {
            // A missing or non-numeric header 0 is reported as an APIException. The original cause
            // is not kept.
            theProtocolVersion = Integer.parseInt(message.getHeader(0));
        } catch (Exception ex) {
            throw new APIException("Invalid protocol version in message");
        }

        // Get domain
        theDomainTopicName = message.getHeader(1);
        if (theDomainTopicName != null) {
            theDomainTopicName = theDomainTopicName.trim();
            // A name that is empty or only whitespace counts as not set, so hasDomainTopicName
            // returns false.
            if (theDomainTopicName.length() == 0) {
                theDomainTopicName = null;
            }
        }
        // Get whether domain notifies about clients
        String boolVal = message.getHeader(2);
        if (boolVal != null) {
            // Boolean.parseBoolean gives true only for "true", ignoring case. Any other text, such
            // as "yes" or "1", gives false.
            thisDoesClientNotifications = Boolean.parseBoolean(boolVal);
        }
        // Get whether non-configured client subscriptions are authorised
        boolVal = message.getHeader(3);
        if (boolVal != null) {
            thisAuthSubscribesClients = Boolean.parseBoolean(boolVal);
        }
        // Get whether routing selectors will be subscribed to
        boolVal = message.getHeader(4);
        if (boolVal != null) {
            thisRoutesSelectorSubscribes = Boolean.parseBoolean(boolVal);
        }
        // Get whether server operates in duplicate service domain mode
        boolVal = message.getHeader(5);
        if (boolVal != null) {
            thisIsInDuplicateServiceMode = Boolean.parseBoolean(boolVal);
        }
    }

    /**
     * @return The protocol version
     */
    public int getProtocolVersion() {
        return theProtocolVersion;
    }

    /**
     * @return True if domain topic name is set
     */
    public boolean hasDomainTopicName() {
        return theDomainTopicName != null;
    }

    /**
     * @return The domain topic name
     */
    public String getDomainTopicName() {
        return theDomainTopicName;
    }

    /**
     * @return True if client lifecycle notifications are enabled
     */
    public boolean doesClientNotifications() {
        return thisDoesClientNotifications;
    }

    /**
     * @return True if the SessionResolver executes also for non-configured client subscriptions.
     */
    public boolean authSubscribesClients() {
        return thisAuthSubscribesClients;
    }

    /**
     * @return True if duplicate service mode should be applied.
     */
    public boolean isDuplicateServiceMode() {
        return thisIsInDuplicateServiceMode;
    }

    /**
     * @return True if the Router registers with selector for non-configured client subscriptions.
     */
    public boolean routesSelectorSubscribes() {
        return thisRoutesSelectorSubscribes;
    }
}
