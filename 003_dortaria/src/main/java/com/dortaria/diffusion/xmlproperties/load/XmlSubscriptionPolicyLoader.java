/*
 * Reads an optional subscription validation policy file and registers its policies and
 * topic-to-policy mappings on a PublisherConfig. load resolves the file path, parses it through
 * XmlSubscriptionValidationPolicyProperties, then loads every policy before any topic mapping.
 * Each policy or mapping is loaded in its own try block, so a ConfigException is logged and
 * skipped rather than stopping the rest. A mapping is only added to a policy that is already
 * registered on the publisher.
 */
package com.dortaria.diffusion.xmlproperties.load;

import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.config.PublisherConfig;
import com.dortaria.diffusion.api.config.SubscriptionValidationPolicyConfig;
import com.dortaria.diffusion.api.config.ValidationPolicyConfig;
import com.dortaria.diffusion.logs.I18nUtils;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Addresses;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Locale;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Policy;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.SubscriptionValidationPolicies;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Topic;
import com.dortaria.diffusion.xmlproperties.subscriptionvalidationpolicy.Topics;

import java.io.File;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * JAXB based XMLProperties loader for subscription validation policy configuration.
 */
final class XmlSubscriptionPolicyLoader {

    /**
     * Only used for reporting skipped policies and mappings.
     */
    private static final Logger LOG = LoggerFactory.getLogger(XmlSubscriptionPolicyLoader.class);

    /**
     * Load subscription validation policies to the Publisher configuration from the xmlPolicyFile.
     * <p/>
     * Failures to load policies or topic mappings will be logged but cause no error.
     *
     * @param publisher the publisher config.
     * @param fileName  the xml subscription validation policy file name.
     * @param baseDir   the optional base directory underwhich to look for the xmlPolicyFile.
     */
    void load(PublisherConfig publisher, String fileName, File baseDir) {
        // A relative name with no baseDir resolves against the process working directory. With
        // baseDir, a relative name is placed beneath it and an absolute name is used unchanged.
        File file = new File(fileName);
        if (baseDir != null && !file.isAbsolute()) {
            // For example, fileName "policy.xml" with baseDir "conf" resolves to "policy.xml"
            // inside the absolute form of "conf".
            file = new File(baseDir.getAbsoluteFile(), file.getPath());
        }
        final XmlSubscriptionValidationPolicyProperties xmlProps =
            new XmlSubscriptionValidationPolicyProperties(file);

        // The null check below treats a missing result as having no policies, leaving the
        // publisher unchanged.
        final SubscriptionValidationPolicies policiesDetails = (SubscriptionValidationPolicies) xmlProps.getProperties();

        if (policiesDetails == null) {
            // No policies available.
            return;
        }

        // Policies must be registered before mappings because loadTopicMapping looks each policy
        // up by name; in the reverse order every mapping would fail as referring to a policy that
        // does not exist.
        final List<Policy> policies = policiesDetails.getPolicies();
        if (policies != null) {
            for (final Policy policy : policies) {
                // One bad policy is logged and skipped so the rest of the file still loads.
                try {
                    loadSubscriptionPolicy(publisher, policy);
                } catch (ConfigException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("XMLPROPERTIES_FAILED_TO_LOAD_SUBSCRIPTION_POLICY"),
                            policy.getName(),
                            fileName,
                            ex.getMessage());

                        // The stack trace is logged only when both warn and debug levels are
                        // enabled, because this check sits inside the warn check.
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
            }
        }

        final Topics topicDetails = policiesDetails.getTopics();
        if (topicDetails != null) {
            // Unlike the policy list, the topic list is iterated without its own null check.
            for (final Topic topic : topicDetails.getTopics()) {
                try {
                    loadTopicMapping(publisher, topic);
                } catch (ConfigException ex) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn(
                            I18nUtils.getText("XMLPROPERTIES_UNABLE_TO_LOAD_SUBSCRIPTION_POLICY_MAPPING"),
                            publisher.getName(),
                            topic.getValue(),
                            fileName,
                            ex.getMessage());

                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Exception stacktrace follows ..", ex);
                        }
                    }
                }
            }
        }
    }

    private void loadSubscriptionPolicy(PublisherConfig publisher, Policy xmlPolicy) throws ConfigException {

        // The policy is registered before its settings are applied, so an exception partway
        // through leaves a partly configured policy on the publisher.
        final SubscriptionValidationPolicyConfig policy = publisher
            .addSubscriptionValidationPolicy(xmlPolicy.getName());

        final String strValue = xmlPolicy.getType();
        if (strValue != null) {
            // A type string that fromString does not recognise (null result) leaves the policy's
            // type unchanged.
            final ValidationPolicyConfig.Type type = ValidationPolicyConfig.Type.fromString(strValue);
            if (type != null) {
                policy.setType(type);
            }
        }

        // Each locale is added as a country and language pair, in document order.
        for (final Locale xmlLocale : xmlPolicy.getLocales()) {
            policy.addLocale(xmlLocale.getCountry(), xmlLocale.getLanguage());
        }

        // The automatic and validate-children flags are set unconditionally, with no null checks.
        policy.setAutomatic(xmlPolicy.isAutomatic());

        policy.setValidateChildren(xmlPolicy.isValidateChildren());

        final Addresses xmlAddresses = xmlPolicy.getAddresses();
        // Addresses, host names and resolved names are three separate lists, each added one by
        // one; the whole addresses element may be absent.
        if (xmlAddresses != null) {
            for (final String address : xmlAddresses.getAddresses()) {
                policy.addAddress(address);
            }

            for (final String hostName : xmlAddresses.getHostnames()) {
                policy.addHostName(hostName);
            }

            for (final String resolvedName : xmlAddresses.getResolvedNames()) {
                policy.addResolvedName(resolvedName);
            }
        }
    }

    private void loadTopicMapping(PublisherConfig publisher, Topic xmlTopic) throws ConfigException {

        final String policyName = xmlTopic.getPolicy();
        // A topic without a policy name is skipped silently, and one with a known policy but no
        // topic value adds nothing.
        if (policyName != null) {
            final SubscriptionValidationPolicyConfig policy = publisher.getSubscriptionValidationPolicy(policyName);
            if (policy == null) {
                // Only an unknown policy name raises an error, which load logs with the publisher
                // name and file.
                throw new ConfigException("Unable to load subscription policy topic mapping from "
                    + xmlTopic.getValue() + " - policy " + policyName + " does not exist");
            }

            final String topicValue = xmlTopic.getValue();
            if (topicValue != null) {
                policy.addTopic(topicValue);
            }
        }
    }
}
