/*
 * Applies properties named "diffusion.config.*" to the server config by reflection. configure
 * walks the sorted properties and strips the prefix. applyProperty splits each remaining name on
 * dots. getConfig resolves each element but the last into a child config, either through a getter
 * or, via defaultConfig and addNewConfig, by listing or adding instances. setConfig finds a setter
 * or a two-argument adder for the last element, and applySetMethod or applyAddMethod converts the
 * string value to the parameter type. The property map is built once in the constructor and only
 * read afterwards, and any lookup, conversion or invocation failure becomes a ConfigException
 * carrying a common prefix.
 */
package com.dortaria.diffusion.xmlproperties.configure;

import com.dortaria.diffusion.api.config.Config;
import com.dortaria.diffusion.api.config.ConfigException;
import com.dortaria.diffusion.api.internal.config.ServerConfigImpl;
import com.dortaria.diffusion.xmlproperties.XmlConfigurationLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.SortedMap;
import java.util.StringTokenizer;
import java.util.TreeMap;

import net.jcip.annotations.Immutable;

/**
 * Configuration created from supplied properties.
 *
 * Each property whose name starts with {@code diffusion.config.} is applied to the server config. The remainder of
 * the name is split on dots; every element but the last selects a child config through its getter, and the last
 * element names a single-parameter setter or a two-parameter adder. Dash-separated words are joined in camel case
 * to form the method name. An element may carry an instance name in brackets, for example {@code tcp(tcp0)}; if it
 * is omitted, the first existing instance is used, or a new one named "default" is added.
 *
 */
@Immutable
public final class ApplyPropertiesConfiguration implements ApplyConfiguration.Configurator {

    /**
     * Prepended to every message built by configException, so all property errors share one
     * recognisable start.
     */
    private static final String EXCEPTION_PREFIX = "Property Configuration Error : ";

    /**
     * Iteration order of this map is the order in which settings are applied; with lexicographic
     * ordering, "...connector(c1).port" is applied before "...connector(c2).port".
     */
    private final SortedMap<String, String> properties;

    /**
     * The raw Map cast lets Properties, a Map of Object to Object, fill a String-keyed TreeMap; a
     * key or value that is not a String fails with a ClassCastException when it is sorted or read.
     */
    ApplyPropertiesConfiguration(final Properties bootstrapProperties) {
        // Sort so we process properties names that have explicit indices in order
        this.properties = new TreeMap<>((Map) bootstrapProperties);
    }

    @Override
    public void configure(final XmlConfigurationLoader loader, final ServerConfigImpl server) throws ConfigException {
        // The server config is the root of every property path, so after the prefix is stripped a
        // key such as "management.host" is resolved starting from the server.
        configure(server, "diffusion.config.");
    }

    /**
     * Configure the supplied config from properties with the supplied prefix.
     *
     * @throws ConfigException
     *             if a problem occurs interpreting properties
     */
    private void configure(final Config baseConfig, final String prefix) throws ConfigException {
        // Substring at this index strips the prefix, e.g. "diffusion.config.management.host"
        // becomes "management.host".
        final int propertyIndex = prefix.length();

        for (final Map.Entry<String, String> entry : this.properties.entrySet()) {
            final String fullPropertyName = entry.getKey();
            // Properties without the prefix are ignored. The first property that fails throws and
            // stops the loop, so properties sorted before it stay applied.
            if (fullPropertyName.startsWith(prefix)
                && !"diffusion.config.dir".equals(fullPropertyName)) {
                // Skip the root, as we start from the servers Config object
                applyProperty(baseConfig, fullPropertyName.substring(propertyIndex), entry.getValue());
            }
        }
    }

    /**
     * Apply property.
     *
     * @throws ConfigException
     *             if a problem occurs applying a property
     */
    private void applyProperty(final Config baseConfig, final String key, final String value) throws ConfigException {
        // An empty key comes from a property named exactly "diffusion.config." and is rejected.
        if (key.length() == 0) {
            throw configException("Invalid config property supplied");
        }
        Config config = baseConfig;
        // Trace for "connectors.connector(c1).port": "connectors" and "connector(c1)" are resolved
        // in turn by getConfig, then "port" goes to setConfig on the last config reached. Empty
        // tokens are skipped, so "a..b" behaves like "a.b", and a key made only of dots applies
        // nothing.
        final StringTokenizer tok = new StringTokenizer(key, ".");
        while (tok.hasMoreElements()) {
            final String elem = tok.nextToken();
            if (!tok.hasMoreElements()) {
                setConfig(config, elem, value);
                return;
            }
            config = getConfig(config, elem);
        }
    }

    /**
     * Get config.
     *
     * @throws ConfigException
     *             if the child config cannot be obtained
     */
    private Config getConfig(final Config config, final String name) throws ConfigException {
        // Any of the three bracket kinds delimits the instance name, so "tcp(tcp0)", "tcp[tcp0]"
        // and "tcp{tcp0}" all yield the element "tcp" and the instance "tcp0".
        final StringTokenizer nameToks = new StringTokenizer(name, "[]{}()");
        final String propName = nameToks.nextToken();
        final StringTokenizer camelToks = new StringTokenizer(propName, "-");
        final StringBuilder methodNameBuilder = new StringBuilder();
        // Each dash-separated word gets its first letter upper-cased, e.g. "thread-pool" becomes
        // "ThreadPool" and the getter "getThreadPool". Empty words cannot occur because the
        // tokenizer skips them.
        while (camelToks.hasMoreTokens()) {
            final String nextCamel = camelToks.nextToken();
            methodNameBuilder.append(Character.toUpperCase(nextCamel.charAt(0))).append(nextCamel.substring(1));
        }

        final String configName = methodNameBuilder.toString();
        final String getterName = "get" + configName;
        final Class<? extends Config> configClass = config.getClass();
        try {
            // With an instance name, the getter must take a String. A null result means no
            // instance of that name exists yet, so one is added under that name.
            if (nameToks.hasMoreTokens()) {
                Method getter;
                try {
                    getter = configClass.getMethod(getterName, String.class);
                } catch (final NoSuchMethodException ex) {
                    throw configException(configName + " not found for " + configDisplayName(config));
                }
                final String namedElement = nameToks.nextToken();
                Config configObject;
                try {
                    configObject = (Config) getter.invoke(config, namedElement);
                } catch (final InvocationTargetException ex) {
                    throw configException("Failure getting " + namedElement + " for " + configDisplayName(config),
                        ex.getTargetException());
                }
                if (configObject == null) {
                    return addNewConfig(config, configName, namedElement);
                }
                return configObject;
            } else {
                // Without an instance name, a no-argument getter is tried first; if there is none,
                // defaultConfig falls back to the plural list getter.
                try {
                    return (Config) configClass.getMethod(getterName).invoke(config);
                } catch (final NoSuchMethodException ex) {
                    return defaultConfig(config, configName);
                } catch (final InvocationTargetException ex) {
                    throw configException("Failure invoking " + getterName + " for " + configDisplayName(config),
                        ex.getTargetException());
                }
            }
        } catch (final ClassCastException ex) {
            throw configException("Getter incompatibility for " + getterName + " in " + configDisplayName(config), ex);
        } catch (final IllegalAccessException ex) {
            throw configException("Illegal access for " + name + " in " + configDisplayName(config), ex);
        }
    }

    /**
     * Resolves an unnamed element through its list getter, "get" + configName + "s" (e.g.
     * "getConnectors" for "Connector"). It returns the first instance in the list, or adds one
     * named "default" when the list is empty, so repeated unnamed properties all target the same
     * instance.
     */
    private static Config defaultConfig(final Config config, final String configName)
            throws ConfigException, IllegalAccessException {
        try {
            final List<Config> configs = (List<Config>) config.getClass()//
                .getMethod("get" + configName + "s")//
                .invoke(config);
            if (configs.isEmpty()) {
                return addNewConfig(config, configName, "default");
            }
            return configs.get(0);
        } catch (final NoSuchMethodException ex) {
            throw configException(configName + " name not specified and no method available for listing in "
                + configDisplayName(config));
        } catch (final InvocationTargetException ex) {
            throw configException(configName + " name not specified and failure listing current instances in "
                + configDisplayName(config), ex.getTargetException());
        } catch (final ClassCastException ex) {
            throw configException(configName + " list getter incompatibility in " + configDisplayName(config), ex);
        }
    }

    /**
     * Creates a named child by calling "add" + configName with the name, e.g. addConnector("c1"),
     * and uses the adder's return value as the new config.
     */
    private static Config addNewConfig(
        final Config parentConfig,
        final String configName,
        final String name) throws ConfigException, IllegalAccessException {

        final String adderName = "add" + configName;
        final Method adder;
        try {
            adder = parentConfig.getClass().getMethod(adderName, String.class);
        } catch (final NoSuchMethodException ex) {
            throw configException("Named " + configName + " cannot be added to " + configDisplayName(parentConfig));
        }

        try {
            return (Config) adder.invoke(parentConfig, name);
        } catch (final InvocationTargetException ex) {
            throw configException(
                "Failure adding " + name + " of type " + configName + " to " + configDisplayName(parentConfig),
                ex.getTargetException());
        }
    }

    /**
     * Set config.
     *
     * @throws ConfigException
     *             if a problem occurs
     */
    private void setConfig(final Config config, final String name, final String value) throws ConfigException {
        // Both candidate names are built from the same camel-cased words, e.g. "max-queue-size"
        // gives "setMaxQueueSize" and "addMaxQueueSize".
        final StringBuilder methodName = new StringBuilder("set");
        final StringBuilder addMethodName = new StringBuilder("add");
        final StringTokenizer nameToks = new StringTokenizer(name, "[]{}()");
        final String propName = nameToks.nextToken();
        final StringTokenizer camelToks = new StringTokenizer(propName, "-");
        // The instance name is only used on the adder path; when no brackets are given, the value
        // is added under "default".
        final String namedConfig = nameToks.hasMoreElements() ? nameToks.nextToken() : "default";
        while (camelToks.hasMoreTokens()) {
            final String nextCamel = camelToks.nextToken();
            methodName.append(Character.toUpperCase(nextCamel.charAt(0))).append(nextCamel.substring(1));
            addMethodName.append(Character.toUpperCase(nextCamel.charAt(0))).append(nextCamel.substring(1));
        }
        boolean methodFound = false;
        // getMethods returns public and inherited methods in no particular order, and the first
        // name match wins. With overloads, which one is tried depends on that order. Setter
        // matches are not filtered by arity here, but adder matches must have two parameters.
        for (final Method method : config.getClass().getMethods()) {
            if (method.getName().equals(methodName.toString())) {
                methodFound = true;
                applySetMethod(config, method, value);
                break;
            } else if (method.getName().equals(addMethodName.toString()) && method.getParameterCount() == 2) {
                methodFound = true;
                applyAddMethod(config, method, namedConfig, value);
                break;
            }
        }
        if (!methodFound) {
            throw configException("Neither " + methodName + " nor " + addMethodName + " found for "
                + configDisplayName(config));
        }
    }

    /**
     * Apply single-parameter set method.
     *
     * @throws ConfigException
     *             if the value cannot be applied
     */
    private static void applySetMethod(final Config config, final Method method, final String value)
            throws ConfigException {
        // Converts the string by parameter type: booleans via parseBoolean, where any text other
        // than "true" (ignoring case) is false; long and int via their parse methods; String as
        // is; enums via their static valueOf, which needs the exact constant name. For example,
        // "42" passed to an int setter invokes it with 42.
        try {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            if (parameterTypes.length != 1) {
                throw configException(method.getName() + " - only single parameter set methods are supported");
            }
            final Class<?> type = parameterTypes[0];
            if (type == boolean.class || type == Boolean.class) {
                method.invoke(config, Boolean.parseBoolean(value));
            } else if (type == long.class || type == Long.class) {
                method.invoke(config, Long.parseLong(value));
            } else if (type == int.class || type == Integer.class) {
                method.invoke(config, Integer.parseInt(value));
            } else if (type == String.class) {
                method.invoke(config, value);
            } else if (Enum.class.isAssignableFrom(type)) {
                // An unknown constant makes valueOf throw IllegalArgumentException inside invoke,
                // which surfaces as InvocationTargetException and is reported as an invalid value.
                final Method valueOf = type.getDeclaredMethod("valueOf", String.class);
                final Object enumArg = valueOf.invoke(null, value);
                method.invoke(config, enumArg);
            } else {
                throw configException("Invalid parameter type " + type);
            }
        } catch (final NumberFormatException ex) {
            throw configException(configDisplayName(config)
                + "." + method.getName()
                + " parameter type incompatible with value " + value);
        } catch (final InvocationTargetException ex) {
            // Wraps an exception thrown by the setter itself; its target is kept as the cause.
            throw configException(configDisplayName(config)
                + "." + method.getName()
                + " - invalid value " + value, ex.getTargetException());
        } catch (IllegalAccessException | NoSuchMethodException ex) {
            throw configException(configDisplayName(config) + "." + method.getName(), ex);
        }
    }

    /**
     * Apply add method.
     *
     * @throws ConfigException
     *             if the value cannot be applied
     */
    private static void applyAddMethod(
        final Config config,
        final Method method,
        final String configName,
        final String value) throws ConfigException {

        // Parameter 0 receives the instance name and parameter 1 the converted value; setConfig
        // only passes methods with exactly two parameters. Enum values are not converted on this
        // path.
        try {
            final Class<?>[] parameterTypes = method.getParameterTypes();
            final Class<?> type = parameterTypes[1];
            if (type == boolean.class || type == Boolean.class) {
                method.invoke(config, configName, Boolean.parseBoolean(value));
            } else if (type == long.class || type == Long.class) {
                method.invoke(config, configName, Long.parseLong(value));
            } else if (type == int.class || type == Integer.class) {
                method.invoke(config, configName, Integer.parseInt(value));
            } else if (type == String.class) {
                method.invoke(config, configName, value);
            } else {
                throw new ConfigException("Invalid parameter type " + type);
            }
        } catch (final NumberFormatException ex) {
            throw configException(configDisplayName(config)
                + "." + method.getName()
                + " parameter type incompatible with value " + value);
        } catch (final InvocationTargetException ex) {
            throw configException(configDisplayName(config)
                + "." + method.getName()
                + " - invalid value " + value, ex.getTargetException());
        } catch (final IllegalAccessException ex) {
            throw configException(configDisplayName(config) + "." + method.getName(), ex);
        }
    }

    private static ConfigException configException(final String message, final Throwable cause) {
        return new ConfigException(EXCEPTION_PREFIX + message, cause);
    }

    private static ConfigException configException(final String message) {
        return new ConfigException(EXCEPTION_PREFIX + message);
    }

    /**
     * Class simple name cut at the first "Impl", e.g. "ServerConfigImpl" becomes "ServerConfig"; a
     * name without "Impl" is returned whole.
     */
    private static String configDisplayName(final Config config) {
        final String name = config.getClass().getSimpleName();
        final int implIndex = name.indexOf("Impl");
        if (implIndex == -1) {
            return name;
        }
        return name.substring(0, implIndex);
    }
}
