/*
 * Reads connection validation policies from a named file and adds each one to a connector
 * configuration. The file is optional, so an absent result is skipped. Each policy loads inside
 * its own try block: a ConfigException is logged as a warning with the policy name and file, and
 * the remaining policies still load. For each policy, loadPolicy sets the type, locales, the
 * automatic flag and any addresses, host names and resolved names.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.ConnectionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ConnectorConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.ConnectionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.connectionvalidationpolicy.Policy;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Loads the connection validation policy.
 *
 */
public final class XmlConnectionPolicyLoader {

    private static final Logger LOG = LoggerFactory.getLogger(XmlConnectionPolicyLoader.class);

    /**
     * Load the connection validation policy.
     * @param connector The connector config to populate.
     * @param fileName The policy file to load.
     */
    void load(
        ConnectorConfig connector,
        String fileName
        ) {
        final File file = new File(fileName);
        final XmlConnectionValidationPolicyProperties xmlProps =
            new XmlConnectionValidationPolicyProperties(file);
        final ConnectionValidationPolicies properties =
            (ConnectionValidationPolicies) xmlProps.getProperties();
        // A null result means no policies are added, and no warning is logged.
        if (properties != null) {
            for (Policy policy: properties.getPolicies()) {
                try {
                    // Failures are isolated per policy; for example, if the second of three
                    // policies throws, the first and third are still added.
                    loadPolicy(connector, policy);
                } catch (ConfigException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("XMLPROPERTIES_UNABLE_TO_LOAD_VALIDATION_POLICY"),
                            policy.getName(),
                            fileName, ex);
                    }
                }
            }
        }
    }

    /**
     * Load a specific policy.
     * @param connector The connector config to populate.
     * @param xmlPolicy The policy XML data.
     * @throws ConfigException If a problem occurs.
     */
    private void loadPolicy(
        ConnectorConfig connector,
        Policy xmlPolicy
        ) throws ConfigException {
        // The policy is created on the connector by name first, and every later setting is applied
        // to that returned config.
        final ConnectionValidationPolicyConfig policy =
            connector.addConnectionValidationPolicy(xmlPolicy.getName());
        // Set the type
        String stringValue = xmlPolicy.getType();
        if (stringValue != null) {
            final ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(stringValue);
            // When the type text is not recognised and fromString returns null, setType is not
            // called and the policy keeps whatever type it already had.
            if (type != null) {
                policy.setType(type);
            }
        }
        for (Locale xmlLocale: xmlPolicy.getLocales()) {
            policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
        }
        // Unlike type and addresses, this is set unconditionally for every policy.
        policy.setAutomatic(xmlPolicy.isAutomatic());
        final Addresses xmlAddresses = xmlPolicy.getAddresses();
        // The addresses block is optional; when it is present, its address, host name and
        // resolved-name lists are each copied entry by entry.
        if (xmlAddresses != null) {
            for (String address: xmlAddresses.getAddresses()) {
                policy.addAddress(address);
            }
            for (String hostName: xmlAddresses.getHostnames()) {
                policy.addHostName(hostName);
            }
            for (String resolvedName: xmlAddresses.getResolvedNames()) {
                policy.addResolvedName(resolvedName);
            }
        }
    }
}
