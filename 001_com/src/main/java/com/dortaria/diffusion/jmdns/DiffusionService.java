package com.dortaria.diffusion.jmdns;

import java.net.InetAddress;

import javax.jmdns.ServiceInfo;

/**
 * Wrapper class redirecting methods to ServiceInfo.
 * 
 *
 */
public class DiffusionService {

    /**
     * Every getter reads from this object, so callers see whatever values it currently holds.
     */
    private final ServiceInfo theServiceInfo;

    public DiffusionService(ServiceInfo aServiceInfo) {
        theServiceInfo = aServiceInfo;
    }

    /**
     * @see javax.jmdns.ServiceInfo#getName()
     */
    public String getName() {
        return theServiceInfo.getName();
    }

    /**
     * @see javax.jmdns.ServiceInfo#getHostAddress()
     */
    public String getHost() {
        return theServiceInfo.getHostAddress();
    }

    /**
     * Returns the port of this service info.
     * 
     * @return The port of the service info.
     */
    public int getPort() {
        return theServiceInfo.getPort();
    }

    public InetAddress getInetAddress() {
        return theServiceInfo.getInetAddress();
    }

    /**
     * Check to see if the service type of this service is the same as the event publisher type.
     * 
     * @return True if the service is an EVENT_PUBLISHER type; otherwise false.
     */
    public boolean isEventPublisherService() {
        // Type checks are exact string matches against the DiffusionDNSService constants,
        // including the "._tcp.local." suffix.
        return theServiceInfo.getType().equals(DiffusionDNSService.EVENT_PUBLISHER_CONNECTOR_SERVICE_TYPE);
    }

    /**
     * Check to see if the service type of this service is the same as the external publisher type.
     * 
     * @return True if the service is an EXTERNAL_PUBLISHER type; otherwise false.
     */
    public boolean isExternPublisherService() {
        return theServiceInfo.getType().equals(DiffusionDNSService.EXTERNAL_PUBLISHER_CONNECTOR_SERVICE_TYPE);
    }

    /**
     * Check to see if the service type of this service is the same as the external client type.
     * 
     * @return True if the service is an EXTERNAL_CLIENT type; otherwise false.
     */
    public boolean isExternalClientService() {
        return theServiceInfo.getType().equals(DiffusionDNSService.EXTERNAL_CLIENT_CONNECTOR_SERVICE_TYPE);
    }

    /**
     * @param aGroupName
     * @return true if the service is part of the provided group.
     */
    public boolean isGroup(String aGroupName) {
        // A service without a Group record never matches, even when aGroupName is null.
        String serviceGroup = theServiceInfo.getPropertyString(DiffusionDNSService.INFO_RECORD_GROUP_NAME);
        if (serviceGroup == null) {
            return false;
        } else {
            return serviceGroup.equals(aGroupName);
        }
    }
}
