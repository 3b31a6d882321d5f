package com.dortaria.diffusion.whois;

import com.dortaria.diffusion.api.whois.WhoIsDetails;

/**
 * A class that implements WhoIsListener receives the results of
 * "whois" requests.
 */
public interface WhoIsListener {
    /**
     * @param details the results for the whois request
     */
    public void whoIsReponse(WhoIsDetails details);
}
