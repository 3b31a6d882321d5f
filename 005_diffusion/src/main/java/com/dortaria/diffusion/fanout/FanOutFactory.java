package com.dortaria.diffusion.fanout;

import com.dortaria.diffusion.topics.selectors.InternalTopicSelector;

/**
 * Factory that creates links and clients to given primary servers.
 */
public interface FanOutFactory {
    /**
     * Create a client to the given URL.
     *
     * @param name the name of the client
     * @param url the URL of the server to connect to
     * @param principal the username to connect with, may be ""
     * @param password the password to connect with, may be null
     * @param connectionDetails the details of the connection configuration
     * @return the created client
     */
    FanOutClient createClient(
            String name,
            String url,
            String principal,
            String password,
            FanOutClientConnectionDetails connectionDetails);

    /**
     * Create a link to a client.
     *
     * @param name the name of the link
     * @param client the client to pull data from
     * @param selector the topic selector to use
     * @return the created link
     */
    FanOutLink createLink(String name, FanOutClient client, InternalTopicSelector selector);
}
