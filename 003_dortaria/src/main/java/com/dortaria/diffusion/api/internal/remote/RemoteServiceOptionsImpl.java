/*
 * Holds four option flags for a remote service, each false until set. Three of them belong to the
 * RemoteServiceOptions interface. Duplicate-service mode has no @Override, so it can be reached
 * only through this concrete class. The setters only store values: nothing is checked or acted on
 * here.
 */
package com.dortaria.diffusion.api.internal.remote;

import com.dortaria.diffusion.api.remote.RemoteServiceOptions;

/*
 * An implementation of the RemoteServiceOptions interface
 */

public final class RemoteServiceOptionsImpl implements RemoteServiceOptions {

    /**
     * Read through clientConnectNotifications; false by default.
     */
    private boolean thisHandlesClientConnectNotifications = false;

    /**
     * Read through authoriseSubscribeClients; false by default.
     */
    private boolean thisAuthorisesSubscribeClients = false;

    /**
     * Read through routesSelectorSubscribes; false by default.
     */
    private boolean thisRoutesSelectorSubscribes = false;

    private boolean thisIsInDuplicateServiceMode = false;

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * setClientConnectNotifications(boolean)
     */
    @Override
    public void setClientConnectNotifications(boolean notify) {
        thisHandlesClientConnectNotifications = notify;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * clientConnectNotifications()
     */
    @Override
    public boolean clientConnectNotifications() {
        return thisHandlesClientConnectNotifications;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * authoriseSubscribeClients()
     */
    @Override
    public boolean authoriseSubscribeClients() {
        return thisAuthorisesSubscribeClients;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * setAuthoriseSubscribeClients(boolean)
     */
    @Override
    public void setAuthoriseSubscribeClients(boolean authorise) {
        thisAuthorisesSubscribeClients = authorise;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * setRouteSelectorSubscribes(boolean)
     */
    @Override
    public void setRouteSelectorSubscribes(boolean route) {
        thisRoutesSelectorSubscribes = route;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.dortaria.diffusion.api.remote.RemoteServiceOptions#
     * routesSelectorSubscribes()
     */
    @Override
    public boolean routesSelectorSubscribes() {
        return thisRoutesSelectorSubscribes;
    }

    /**
     * Not part of the interface, so a caller holding only a RemoteServiceOptions reference cannot
     * set or read this flag.
     */
    public void setDuplicateServiceMode(boolean duplicate) {
        thisIsInDuplicateServiceMode = duplicate;
    }

    public boolean isDuplicateServiceMode() {
        return thisIsInDuplicateServiceMode;
    }
}
