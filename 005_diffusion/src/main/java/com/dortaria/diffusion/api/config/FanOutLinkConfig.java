package com.dortaria.diffusion.api.config;

/**
 * A link is a set of topics on a server that a connection should retrieve data from. You
 * can define multiple links for a fan-out connection.
 *
 * @deprecated
 */
@Deprecated
public interface FanOutLinkConfig extends Config {

    /**
     * @return The link name
     */
    String getName();

    /**
     * The selector is the path that this link maps onto in the topic tree by default.
     * This will usually be the same as the link name but can be overridden.
     *
     * @return The link selector
     */
    String getSelector();

}
