/*
 * Keeps the server's fan out connections by name, in the order they were added. addConnection is
 * the only way a connection enters the map. It rejects a duplicate trimmed name or URL and builds
 * each FanOutConnectionConfigImpl with the parent server config. setLocked passes the lock on to
 * every connection.
 */
package com.dortaria.diffusion.api.internal.config;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.FanOutConfig;
import com.dortaria.diffusion.api.config.FanOutConnectionConfig;
import com.dortaria.diffusion.api.config.ServerConfig;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
* Fan out configuration, holding the named fan out connections.
*/
public final class FanOutConfigImpl extends ConfigImpl implements FanOutConfig {

    /**
     * LinkedHashMap, so getConnections returns connections in order of addition.
     */
    private final Map<String, FanOutConnectionConfig> theConnections = new LinkedHashMap<>();
    /**
     * Handed to each new connection so it can fall back to server-wide values.
     */
    private final ServerConfig theServerConfig;

    FanOutConfigImpl(ServerConfig serverConfig) {
        theServerConfig = serverConfig;
    }

    @Override
    public FanOutConnectionConfig addConnection(String name, String url) throws ConfigException {

        failIfLocked();
        String connectionName = checkAndTrim("name", name);
        // The name check runs before the URL is examined at all.
        if (theConnections.containsKey(connectionName)) {
            throw new ConfigException("Connection already declared with name " + connectionName);
        }
        String connectionUrl = checkAndTrim("url", url);
        // Linear scan over every existing connection. URLs count as duplicates only when they
        // match exactly after trimming.
        for (FanOutConnectionConfig connection : theConnections.values()) {
            if (connection.getUrl().equals(connectionUrl)) {
                throw new ConfigException("Connection already declared with url " + connectionUrl);
            }
        }
        FanOutConnectionConfig connectionConfig = new FanOutConnectionConfigImpl(theServerConfig, connectionName, connectionUrl);
        theConnections.put(connectionName, connectionConfig);
        return connectionConfig;
    }

    @Override
    public FanOutConnectionConfig getConnection(String name) {
        return theConnections.get(name);
    }

    @Override
    public List<FanOutConnectionConfig> getConnections() {
        return new ArrayList<>(theConnections.values());
    }

    @Override
    public void setLocked(boolean isLocked) {
        super.setLocked(isLocked);
        // The cast holds because addConnection only stores FanOutConnectionConfigImpl instances.
        for(FanOutConnectionConfig connection : theConnections.values()) {
            ((FanOutConnectionConfigImpl)connection).setLocked(isLocked);
        }
    }
}
