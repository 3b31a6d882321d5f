/*
 * Turns a JMS text message into a JSON string with three members: headers, properties and text.
 * Headers are found by bean introspection of the message's own class, and each value goes through
 * prepareForJSON, which recurses into arrays. Property values are turned into strings. The body is
 * parsed as a JSON tree by the injected ObjectMapper, and the raw text is kept if parsing fails.
 * JMS and introspection failures are wrapped in APIAdapterException.
 */
package com.dortaria.diffusion.adapters.jms.core.publisher.transformation;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dortaria.diffusion.adapters.jms.core.publisher.APIAdapterException;
import com.dortaria.diffusion.logs.i18n.I18nLogger;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.jms.JMSException;
import javax.jms.TextMessage;

import net.jcip.annotations.Immutable;

import org.json.simple.JSONObject;
import org.slf4j.Logger;

/**
 * JSON based transformer that transforms JMS messages to Diffusion client JSON
 * topics.
 *
 */
@Immutable
public final class JSONTransformer implements Transformer {
    private static final Logger LOG = I18nLogger.getLogger(JSONTransformer.class);
    private static final String TEXT = "text";
    private static final String PROPERTIES = "properties";
    private static final String HEADERS = "headers";

    private final ObjectMapper objectMapper;

    public JSONTransformer(ObjectMapper objectMapper) {
        this.objectMapper = objectMapper;
    }

    @Override
    public String transformToDiffusion(TextMessage message) throws APIAdapterException {
        try {

            JSONObject headers = transformHeadersToDiffusion(message);

            final JSONObject properties = new JSONObject();
            final List<String> propNames = Collections.list(message.getPropertyNames());
            for (String propName : propNames) {
                // The null default keeps a missing or null property as JSON null rather than the
                // text "null". Any other value, such as Integer 5, becomes the string "5".
                final String value = Objects.toString(message.getObjectProperty(propName), null);
                properties.put(propName, value);
            }

            final JSONObject result = new JSONObject();
            result.put(HEADERS, headers);
            result.put(PROPERTIES, properties);

            Object data;
            try {
                // FAIL_ON_TRAILING_TOKENS makes input such as {"a":1} x fail instead of quietly
                // parsing only the first value. Any text that does not parse, including plain
                // words, falls back to being published as a JSON string.
                data = objectMapper.reader().with(DeserializationFeature.FAIL_ON_TRAILING_TOKENS)
                    .readTree(message.getText());
            }
            catch (JsonProcessingException | IllegalArgumentException ex) {
                 data = message.getText();
            }

            result.put(TEXT, data);
            return result.toString();
        }
        catch (JMSException|IllegalArgumentException|IntrospectionException ex) {
            throw new APIAdapterException(ex);
        }        
    }

    /**
     * Wraps JMS Headers in a JSON Object.
     *
     * @param textMessage the message
     * @return JSON object
     */
    JSONObject transformHeadersToDiffusion(TextMessage textMessage) throws IntrospectionException {
        Class<? extends TextMessage> messageImplementationClass = textMessage.getClass();
        PropertyDescriptor[] pds = Introspector.getBeanInfo(messageImplementationClass).getPropertyDescriptors();

        JSONObject result = new JSONObject();

        for (PropertyDescriptor pd : pds) {
            String name = pd.getName();
            // Introspector keeps a leading "JMS" in names, so getJMSPriority yields "JMSPriority".
            // Properties without a getter, or whose names don't start with "JMS", are skipped.
            if (!name.startsWith("JMS") || pd.getReadMethod() == null) {
                continue;
            }
            try {
                Object value = pd.getReadMethod().invoke(textMessage);
                result.put(name, prepareForJSON(value));
            }
            catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException ex) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Cannot get property {} from {}", name, messageImplementationClass.getName(), ex);
                }
            }
        }

        return result;
    }

    /**
     * Converts an object to a JSON-friendly value: arrays become lists, boxed
     * primitives are kept as they are and anything else becomes its string form.
     *
     * @param obj the object to wrap
     * @return valid JSON for the object
     */
    Object prepareForJSON(Object obj) {
        if (obj == null) {
            return null;
        }

        Class<?> clazz = obj.getClass();
        if (clazz.isArray()) {
            return prepareArrayForJSON(obj);
        }

        // For example, an int[] {1, 2} becomes the list [1, 2] and a Long stays a number. A
        // Destination header becomes its toString text. String is not in BOXED_TYPES, but its
        // toString returns itself.
        return BOXED_TYPES.contains(clazz) ? obj : obj.toString();
    }

    private List<Object> prepareArrayForJSON(Object input) {
        // prepareForJSON already checks isArray; this guard matters only when the method is called
        // directly.
        if (!input.getClass().isArray()) {
            throw new IllegalArgumentException("Not an array: " + input.getClass().getName());
        }

        int length = Array.getLength(input);
        List<Object> result = new ArrayList<>(Array.getLength(input));
        for(int i=0; i < length; i++) {
            // Array.get boxes primitive elements, so they match BOXED_TYPES. Nested arrays recurse
            // into nested lists.
            Object obj = Array.get(input, i);
            result.add(prepareForJSON(obj));
        }

        return result;
    }

    private static final Set<Class<?>> BOXED_TYPES;
    static {
        BOXED_TYPES = new HashSet<Class<?>>(Arrays.asList(
                Boolean.class,
                Byte.class,
                Character.class,
                Double.class,
                Float.class,
                Integer.class,
                Long.class,
                Short.class,
                Void.class
                ));
    }
}
