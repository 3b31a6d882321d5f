package com.dortaria.diffusion.logs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * This class extends {@link Level} to provide additional logging levels.
 *
 */
public final class DiffusionLogLevel extends Level {

    /**
     * Declared before the level constants because static fields initialise in textual order and
     * each constant's constructor puts itself into this map; below them it would still be null.
     */
    private final static Map<String, java.util.logging.Level> LEVEL_INSTANCES =
        new HashMap<String, java.util.logging.Level>();
    private static final long serialVersionUID = -1L;

    /**
     * An advice-type log message. Enabled for ADVICE levels.
     *
     */
    public static final Level ADVICE = new DiffusionLogLevel("ADVICE", INFO.intValue() + 10);

    /**
     * An error-type log message. Enabled for ERROR levels.
     *
     */
    public static final Level ERROR = new DiffusionLogLevel("ERROR", SEVERE.intValue());

    /**
     * A warning-type log message. Enabled for WARN levels.
     *
     */
    public static final Level WARN = new DiffusionLogLevel("WARN", WARNING.intValue());

    /**
     * A debugging-type log message. Enabled for DEBUG levels.
     *
     */
    public static final Level DEBUG = new DiffusionLogLevel("DEBUG", FINE.intValue());

    /**
     * A tracing or verbose-type log message. Enabled for TRACE levels.
     *
     */
    public static final Level TRACE = new DiffusionLogLevel("TRACE", FINEST.intValue());

    /**
     * Registers every instance by name. ADVICE is INFO (800) plus 10, so 810, between INFO and
     * WARNING (900); the others reuse standard values, so ERROR equals SEVERE (1000) and TRACE
     * equals FINEST (300).
     */
    DiffusionLogLevel(String newName, int newLevel) {
        super(newName, newLevel);
        synchronized (DiffusionLogLevel.class) {
            LEVEL_INSTANCES.put(getName(), this);
        }
    }

    // Serialization

    /**
     * Resolve a deserialized level to the registered instance with the same name, registering this instance if none
     * exists yet.
     */
    private Object readResolve() {

        // A deserialised level is replaced by the instance already registered under its name, so
        // each name maps to one object.
        synchronized (DiffusionLogLevel.class) {
            java.util.logging.Level level = LEVEL_INSTANCES.get(this.getName());
            if (level == null) {
                LEVEL_INSTANCES.put(this.getName(), this);
                level = this;
            }
            return level;
        }

    }

    /**
     * Ensure the custom logging levels are initialised and can be looked up by name with {@link Level#parse(String)}.
     */
    public static void initialiseCustomLoggingLevels() {

        Field[] fields = DiffusionLogLevel.class.getDeclaredFields();
        for (Field field : fields) {
            // Matches only the public final Level constants; the private map and serialVersionUID
            // are skipped.
            if (Level.class.isAssignableFrom(field.getType())
                && Modifier.isPublic(field.getModifiers())
                && Modifier.isFinal(field.getModifiers())) {
                try {
                    Level level = (Level) field.get(DiffusionLogLevel.class);
                    level = Level.parse(level.getName());
                } catch (IllegalAccessException e) {
                    throw new AssertionError(e);
                }
            }
        }
    }

}
