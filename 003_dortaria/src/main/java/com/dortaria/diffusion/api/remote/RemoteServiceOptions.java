/*
 * Declares a setter and getter pair for each of three boolean switches on remote service
 * behaviour.
 */
package com.dortaria.diffusion.api.remote;

public interface RemoteServiceOptions
{
    void setClientConnectNotifications( boolean enable );
    boolean clientConnectNotifications();

    void setAuthoriseSubscribeClients( boolean enable );
    boolean authoriseSubscribeClients();

    void setRouteSelectorSubscribes( boolean enable );
    boolean routesSelectorSubscribes();
}
