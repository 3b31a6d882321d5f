package com.dortaria.diffusion.logs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Custom log levels for Diffusion.
 */
public final class DiffusionLogLevel extends Level {

    /**
     * This must be declared before ADVICE. Static fields initialise in order, and the constructor
     * writes into this map.
     */
    private static final Map<String, Level> LEVEL_INSTANCES =
            new HashMap<String, Level>();

    private static final long serialVersionUID = -1L;

    /**
     * Custom log level just above {@code INFO}.
     */
    public static final Level ADVICE =
            new DiffusionLogLevel("ADVICE", INFO.intValue() + 10);


    /**
     * Constructor for custom log levels.
     * 
     * @param name
     * @param value
     */
    DiffusionLogLevel(String name, int value) {
        super(name, value);
        // The class is final, so this is the same lock readResolve uses.
        synchronized (this.getClass()) {
            LEVEL_INSTANCES.put(getName(), this);
        }
    }


    /**
     * Resolve a deserialized level to the registered instance of the same
     * name.
     */
    private Object readResolve() {
        synchronized (this.getClass()) {
            Level result = LEVEL_INSTANCES.get(this.getName());

            if (result == null) {
                // A name not seen before is registered, so later deserialised copies with that
                // name resolve to this instance.
                LEVEL_INSTANCES.put(this.getName(), this);
                result = this;
            }

            return result;
        }
    }


    /**
     * Parse the name of each public final custom level so that our custom log
     * levels are known to the logging API.
     */
    public static void initialiseCustomLoggingLevels() {
        Class<DiffusionLogLevel> type = DiffusionLogLevel.class;
        for (final Field f: type.getDeclaredFields()) {
            if (!Level.class.isAssignableFrom(f.getType())) {
                continue;
            }
            if (!Modifier.isPublic(f.getModifiers())) {
                continue;
            }
            if (!Modifier.isFinal(f.getModifiers())) {
                continue;
            }
            try {
                // The field is static, so the argument to get is ignored.
                final Level l = (Level) f.get(type);
                // Any failure is swallowed so the remaining fields are still processed.
                Level.parse(l.getName());
            } catch (final Throwable ignore) {
                // ignored
            }
        }
    }
}
