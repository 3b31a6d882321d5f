/*
 * Read-only management attributes of AuthorisationManagerInstance: eight counters, an allowed and
 * a denied count for each action kind, plus whether a handler is set and its class name. The
 * implementing class registers itself under this interface through
 * ManagementService.registerAnnotated.
 */
package com.dortaria.diffusion.publisher;

import com.dortaria.diffusion.management.Description;
import com.dortaria.diffusion.management.DocumentedMBean;

@Description("Management interface to the optional AuthorisationManager")
@DocumentedMBean
public interface AuthorisationManagerInstanceMBean
{
    @Description("Number of connections authorised")
    int getConnections();

    @Description("Number of connections denied authorisation")
    int getConnectionsDenied();

    @Description("Number of subscriptions authorised")
    int getSubscriptions();
    
    @Description("Number of subscriptions denied authorisation")
    int getSubscriptionsDenied();
    
    @Description("Number of fetches authorised")
    int getFetches();
    
    @Description("Number of fetches denied authorisation")
    int getFetchesDenied();
    
    @Description("Number of writes authorised")
    int getWrites();
    
    @Description("Number of writes denied authorisation")
    int getWritesDenied();

    /**
     * Mirrors the thisHasHandler flag, which setAuthorisationHandler(null) clears.
     */
    @Description("true if this server has an AuthorisationHandler configured")
    boolean isHasHandler();

    @Description("Class name of any configured AuthorisationHandler")
    String getHandlerClassName();
}
