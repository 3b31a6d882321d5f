/*
 * Asks for validation of a gateway client's configuration by sending the client key, the
 * configuration mode and a byte-array hash of that configuration. Equality and hashing cover all
 * three fields. The journal context reuses the key's type and id and adds the mode, while the hash
 * stays out of it.
 */
package com.dortaria.diffusion.command.commands.gateway;

import com.dortaria.diffusion.gateway.Gateway;
import com.dortaria.diffusion.journal.Journable;
import com.dortaria.diffusion.utils.string.StringUtils;

import java.util.Arrays;
import java.util.Map;

import java8.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * Request a validation of gateway configuration.
 *
 */
@Immutable
public final class GatewayValidationRequest implements Journable {

    private final GatewayClientKey theClientKey;
    private final Gateway.ConfigurationMode theConfigurationMode;
    private final byte[] theHash;

    /**
     * Constructor.
     *
     * @param clientKey the identity
     * @param configurationMode the configuration mode
     * @param hash the configuration hash
     */
    public GatewayValidationRequest(
            GatewayClientKey clientKey,
            Gateway.ConfigurationMode configurationMode,
            byte[] hash) {
        theClientKey = clientKey;
        theConfigurationMode = configurationMode;
        theHash = hash;
    }

    public GatewayClientKey getClientKey() {
        return theClientKey;
    }

    public Gateway.ConfigurationMode getConfigurationMode() {
        return theConfigurationMode;
    }

    public byte[] getHash() {
        return theHash;
    }

    @Override
    public int hashCode() {
        // Arrays.hashCode hashes the bytes by content, matching the Arrays.equals check in equals;
        // the array object itself would hash by identity, so equal requests could otherwise get
        // different codes.
        return Objects.hash(theClientKey, theConfigurationMode, Arrays.hashCode(theHash));
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof GatewayValidationRequest)) {
            return false;
        }
        final GatewayValidationRequest other = (GatewayValidationRequest) obj;
        return
            theClientKey.equals(other.theClientKey) &&
            theConfigurationMode == other.theConfigurationMode &&
            Arrays.equals(theHash, other.theHash);
    }

    @Override
    public String toString() {
        // Uses a StringBuilder so the hash bytes can be appended through StringUtils.appendHex,
        // covering the whole array from 0 to its length.
        final StringBuilder sb = new StringBuilder("GatewayValidationRequest [ClientKey=" + theClientKey +
            ", ConfigurationMode=" + theConfigurationMode +
            ", Hash=");
        StringUtils.appendHex(sb, theHash, 0, theHash.length);
        sb.append(']');
        return sb.toString();
    }


    @Override
    public Map<String, Object> getJournableContext() {
        // The key builds a new LinkedHashMap on each call, so adding the mode here alters no
        // shared state, and the entries come out in the order type, id, mode.
        final Map<String, Object> context = theClientKey.getJournableContext();
        context.put("mode",theConfigurationMode);
        return context;
    }
}
