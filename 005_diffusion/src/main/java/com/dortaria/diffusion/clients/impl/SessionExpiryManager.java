package com.dortaria.diffusion.clients.impl;

import com.dortaria.diffusion.clients.Client;

/**
 * Used to set or reset the expiry of a client session.
 *
 */
public interface SessionExpiryManager {

   /**
    * Set the expiry, at which the client is closed.
    *
    * @param session
    *    The session to set the expiry on.
    */
   void setExpiry(Client session);

   /**
    * Reset the expiry.
    *
    * @param session
    *    The session.
    */
   void resetExpiry(Client session);
}
