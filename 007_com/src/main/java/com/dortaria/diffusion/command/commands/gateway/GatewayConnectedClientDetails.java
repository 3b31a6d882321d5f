/*
 * Records which sessions serve a gateway client: one active session id, a set of passive session
 * ids, and the configuration mode in use. GatewayClientDetail returns it as its connected-client
 * details. Its text form has no class prefix, so it reads as part of that outer class's text.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.gateway.control.GatewayControl;

import java.util.Set;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Details of the sessions connected for a gateway client.
 *
 */
@Immutable
public final class GatewayConnectedClientDetails implements GatewayControl.ConnectedClientDetails {

    private final String activeSessionId;
    private final Set<String> passiveSessionIds;
    private final Gateway.ConfigurationMode configurationMode;

    public GatewayConnectedClientDetails(
            String activeSessionId,
            Set<String> passiveSessionIds,
            Gateway.ConfigurationMode configurationMode) {
        this.activeSessionId = activeSessionId;
        this.passiveSessionIds = passiveSessionIds;
        this.configurationMode = configurationMode;
    }

    @Override
    public String getActiveSessionId() {
        return activeSessionId;
    }

    @Override
    public Set<String> getPassiveSessionIds() {
        return passiveSessionIds;
    }

    @Override
    public Gateway.ConfigurationMode getConfigurationMode() {
        return configurationMode;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof GatewayConnectedClientDetails)) {
            return false;
        }
        GatewayConnectedClientDetails that = (GatewayConnectedClientDetails) o;
        // Session ids are compared with null-tolerant Objects.equals, and the passive ids compare
        // as sets, so their order does not matter; the mode is compared by identity with ==.
        return
                Objects.equals(activeSessionId, that.activeSessionId)
                && Objects.equals(passiveSessionIds, that.passiveSessionIds)
                && configurationMode == that.configurationMode;
    }

    @Override
    public int hashCode() {
        // Hashes the same three fields that equals compares, keeping hash codes consistent with
        // equality.
        return Objects.hash(
                activeSessionId,
                passiveSessionIds,
                configurationMode);
    }

    @Override
    public String toString() {
        return "activeSessionId=" + activeSessionId
               + ", passiveSessionIds=" + passiveSessionIds
               + ", configurationMode=" + configurationMode;
    }
}
