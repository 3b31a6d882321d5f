package com.dortaria.diffusion.adapters.jms.core.subscriber;

import com.dortaria.diffusion.adapters.jms.configuration.model.SubscriberTopicDetail;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.jcip.annotations.ThreadSafe;

import org.slf4j.Logger;

/**
 * Final destination name creator for an incoming diffusionTopic of SubscriberTopicDetail
 */
@ThreadSafe
public final class JMSPublicationDestinationCreator {
    private static final Logger LOG = I18nLogger.getLogger(JMSPublicationDestinationCreator.class);
    /**
     * Cached per subscriberTopicDetail and topic path, so services mapping one path differently
     * keep their own destinations.
     */
    private final Map<SubscriberTopicDetail, Map<String, String>> diffusionTopicToJmsDestinationMap =
        new ConcurrentHashMap<>();

    /**
     * Gets final JMS destination name for an incoming diffusionTopic of SubscriberTopicDetail
     * @param subscriberTopicDetail - topic detail configuration
     * @param diffusionTopicPath - full diffusion topic path
     * @return - final JMS destination name to be used for publication
     */
    public String get(SubscriberTopicDetail subscriberTopicDetail, String diffusionTopicPath) {
       return diffusionTopicToJmsDestinationMap.computeIfAbsent(subscriberTopicDetail, detail -> new ConcurrentHashMap<>())
           .computeIfAbsent(diffusionTopicPath,
           key -> createFinalDestinationName(diffusionTopicPath, subscriberTopicDetail));
    }

    private String createFinalDestinationName(String diffusionTopicPath, SubscriberTopicDetail subscriberTopicDetail) {
        StringBuilder finalDestination = new StringBuilder();

        String singleJMSDestination = subscriberTopicDetail.getMapToSingleJMSDestination();
        // A non-empty single destination sends every topic to one JMS destination. In that case
        // the prefix and topic path are ignored.
        if (singleJMSDestination != null && !singleJMSDestination.isEmpty()) {
            finalDestination.append(singleJMSDestination);
        } else {
            String jmsDestinationPrefix = subscriberTopicDetail.getJmsDestinationPrefix();
            // A missing prefix counts as empty, so the destination is then the topic path itself.
            if (jmsDestinationPrefix == null) {
                jmsDestinationPrefix = "";
            }
            // For example, prefix "jms." and path "a/b" give "jms.a/b".
            finalDestination.append(jmsDestinationPrefix);
            finalDestination.append(diffusionTopicPath);
        }

        LOG.debug("Mapping {} diffusionTopic with {} JMS destination name for JMS publication",
            diffusionTopicPath, finalDestination);
        return finalDestination.toString();
    }
}
