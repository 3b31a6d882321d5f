/*
 * Publishing settings for one Diffusion topic: the topic path, its topic type, creation properties
 * and the message transformation. Only Jackson sets the fields, and callers read them through
 * getters; the properties map is handed out as an unmodifiable view. equals and hashCode include
 * all four fields and compare the map by its entries, not by identity.
 */
package com.dortaria.diffusion.adapters.jms.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonPropertyDescription;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;

import javax.validation.constraints.NotEmpty;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public final class PublishingConfig {

    @JsonProperty(value = "diffusionTopic", required = true)
    @JsonPropertyDescription("The Diffusion topic to publish to.")
    @NotEmpty
    private String diffusionTopic;

    /**
     * No default, so it is left null when the input omits it; two nulls compare equal in equals.
     */
    @JsonProperty(required = true)
    @JsonPropertyDescription("Topic type of Diffusion topic to send updates to. If 'transformationType' is set" +
        " to 'JSON', only 'JSON' value can be set for this field.")
    private DiffusionTopicType diffusionTopicType;

    /**
     * Starts as the shared empty map; getDiffusionTopicProperties wraps whatever map is held, so
     * callers cannot add or remove pairs through the result.
     */
    @JsonProperty("diffusionTopicProperties")
    @JsonPropertyDescription("Map of string key-value pairs of Diffusion topic properties which will be used" +
        " during topic creation.")
    private final Map<String, String> diffusionTopicProperties = Collections.emptyMap();

    /**
     * Declared final with BASIC as its initial value; as an enum it is compared with == in equals.
     */
    @JsonProperty(value = "transformationType", defaultValue = "BASIC")
    @JsonPropertyDescription("The transformation employed when relaying JMS message to Diffusion messages.")
    private final MessageTransformationType transformationType = MessageTransformationType.BASIC;

    public String getDiffusionTopic() {
        return diffusionTopic;
    }

    public MessageTransformationType getTransformationType() {
        return transformationType;
    }

    public Map<String, String> getDiffusionTopicProperties() {
        return Collections.unmodifiableMap(diffusionTopicProperties);
    }

    public DiffusionTopicType getDiffusionTopicType() {
        return diffusionTopicType;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PublishingConfig)) {
            return false;
        }
        PublishingConfig that = (PublishingConfig) o;
        return Objects.equals(diffusionTopic, that.diffusionTopic) &&
            diffusionTopicType == that.diffusionTopicType &&
            Objects.equals(diffusionTopicProperties, that.diffusionTopicProperties) &&
            transformationType == that.transformationType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(diffusionTopic, diffusionTopicType,  diffusionTopicProperties, transformationType);
    }

}
