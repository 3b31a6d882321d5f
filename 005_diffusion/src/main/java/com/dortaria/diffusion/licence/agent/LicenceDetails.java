package com.dortaria.diffusion.licence.agent;

import com.dortaria.diffusion.licence.LicenceQuery;

import java.util.Collection;
import java.util.regex.Pattern;

interface LicenceDetails extends LicenceQuery {
    /**
     * Get the regexp to match supported products.
     * @return      regexp
     */
    Pattern getVersionPattern();

    /**
     * The number of cores that this license covers.
     * @return the number of cores
     */
    @Override
    int getCpuCores();

    /**
     * Return a collection of the Features activated by this license.
     * @return      details of enabled features
     */
    Collection getFeatures();

    /**
     * If not empty, an IPv4 address of this server must match one of these CIDR blocks.
     * @return       allowed IP blocks
     */
    Collection getAllowedIps();

    /**
     * If not empty, a MAC address of this server must be one of these.
     * @return       allowed MACs
     */
    Collection getAllowedMacs();
}
