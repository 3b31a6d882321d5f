/*
 * Maps request URLs to digest realms by path prefix. The constructor builds one DigestRealm per
 * configured realm, keyed by its path, and a realm that cannot be built aborts construction with
 * IllegalStateException. isAccessAllow and getUnauthorisedHeaders both hand the URL to the first
 * realm whose path prefixes it. A URL under no realm path is let through and gets no challenge.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.api.config.VirtualHostConfig;
import com.dortaria.diffusion.api.config.VirtualHostRealmConfig;

import java.security.NoSuchAlgorithmException;
import java.util.Collections;
import java.util.TreeMap;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DigestAuthentication {

    private static final Logger LOG = LoggerFactory.getLogger(DigestAuthentication.class);
    private final Map<String, DigestRealm> theDigestAuthentication;

    public DigestAuthentication(VirtualHostConfig config, ScheduledExecutorService backgroundThreadPool) {

        // Descending order puts "/a/b" before "/a", so a nested realm wins over its parent. When
        // two realms share a path, the later one in the config replaces the earlier.
        theDigestAuthentication = new TreeMap<>(Collections.reverseOrder());
        for (VirtualHostRealmConfig realmConfig: config.getRealms()) {
            try {
                final DigestRealm auxDigestRealm = new DigestRealm(realmConfig, backgroundThreadPool);
                theDigestAuthentication.put(auxDigestRealm.getThePath(), auxDigestRealm);
            } catch (NoSuchAlgorithmException e) {
                LOG.error("Unable to create DigestRealm", e);
                throw new IllegalStateException("Unable to create DigestRealm", e);
            }
        }
    }

    public Boolean isAccessAllow(HTTPDigestParameters parameters) {
        // Paths iterate in descending order, so the longest matching realm path answers first.
        for (Map.Entry<String, DigestRealm> entry : theDigestAuthentication.entrySet()) {
            if (parameters.getUri().startsWith(entry.getKey())) {
                return entry.getValue().isValidUser(parameters);
            }
        }

        return true;
    }

    public String getUnauthorisedHeaders(String url) {
        for (Map.Entry<String, DigestRealm> entry : theDigestAuthentication.entrySet()) {
            if (url.startsWith(entry.getKey())) {
                return entry.getValue().getUnauthorizedHeader();
            }
        }

        // null means no realm covers the URL, so there is no challenge to send.
        return null;
    }

    public Boolean isEmpty() {
        return theDigestAuthentication.isEmpty();
    }
}
