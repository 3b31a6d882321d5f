package com.dortaria.diffusion.logs;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

/**
 * Custom Diffusion logging levels.
 */
@SuppressWarnings("serial")
public final class DiffusionLogLevel extends Level {

    /** Registered custom level instances, by name. */
    private static final Map<String, Level> LEVEL_INSTANCES = new HashMap<String, Level>();

    /* For serialization */
    private static final long serialVersionUID = -1L;

    /* Custom level just above INFO */
    public static final Level ADVICE = new DiffusionLogLevel("ADVICE", INFO.intValue() + 10);


    /**
     * Package-private construction.
     *
     * @param level level
     * @param levelValue value
     */
    DiffusionLogLevel(String level, int levelValue) {
        // Each instance is recorded by name so that readResolve can return it in place of a
        // deserialised copy.
        super(level, levelValue);
        // Locks the class object, the same lock readResolve takes.
        synchronized (this.getClass()) {
            LEVEL_INSTANCES.put(this.getName(), this);
        }
    }


    /**
     * Resolve this object.
     * 
     * @return object
     */
    private Object readResolve() {
        // Deserialisation yields the instance already registered under this name, keeping one
        // instance per name; a name not yet known registers the incoming object.
        synchronized (this.getClass()) {
            Level level = LEVEL_INSTANCES.get(this.getName());
            if (level == null) {
                LEVEL_INSTANCES.put(this.getName(), this);
                level = this;
            }
            return level;
        }
    }


    /**
     * Makes the public custom levels known to {@link Level} by parsing their names.
     */
    public static void initialiseCustomLoggingLevels() {
        // getDeclaredFields covers only this class, so Level's own constants are not visited, and
        // the Map field fails the type check.
        final Class<?> level = DiffusionLogLevel.class;
        for (Field declaredField : level.getDeclaredFields()) {
            if (Level.class.isAssignableFrom(declaredField.getType())) {
                if (Modifier.isPublic(declaredField.getModifiers()) && Modifier.isFinal(declaredField.getModifiers())) {
                    try {
                        final Level customLogLevel = (Level) declaredField.get(level);
                        Level.parse(customLogLevel.getName());
                    } catch (IllegalAccessException e) {
                        // Public fields of this class are always accessible here, so this is not
                        // expected to happen.
                        throw new AssertionError(e);
                    }
                }
            }
        }

    }

}
