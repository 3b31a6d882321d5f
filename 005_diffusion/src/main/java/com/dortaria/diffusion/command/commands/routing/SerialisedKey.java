package com.dortaria.diffusion.command.commands.routing;

import net.jcip.annotations.Immutable;

/**
 * The key that identifies a {@link SerialisedObject}
 *
 */
@Immutable
public final class SerialisedKey {

    /**
     * There is one key per serialised object type
     */
    public enum Type {
        /**
         * Security store master persistence
         */
        SECURITY_STORE,
        /**
         * Topic view master persistence
         */
        TOPIC_VIEW,
        /**
         * Session metric collector persistence
         */
        SESSION_METRIC_COLLECTOR,
        /**
         * Topic metric collector persistence
         */
        TOPIC_METRIC_COLLECTOR,
        /**
         * Security store replica persistence
         */
        SECURITY_STORE_UPDATE,
        /**
         * Remote server persistence
         */
        REMOTE_SERVER,
        /**
         * Gateway client persistence
         */
        GATEWAY_CLIENT,
        /**
         * Branch mapping table
         */
        BRANCH_MAPPING_TABLE,
        /**
         * Metric alert persistence
         */
        METRIC_ALERT
    }

    /**
     * The type acts as a namespace, so the same name under two types gives two distinct keys.
     */
    private final Type theType;
    private final String theName;

    /**
     * Constructor
     *
     * @param type the type and namespace of the key
     * @param name the name of the master mapped to an object
     */
    public SerialisedKey(Type type, String name) {
        this.theType = type;
        this.theName = name;
    }

    /**
     * @return the type and namespace
     */
    public Type getType() {
        return theType;
    }

    /**
     * @return the name of the master
     */
    public String getName() {
        return theName;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + theName.hashCode();
        // Enum hashCode is Object's identity hash, so this value can differ between JVMs; use it
        // only within one process.
        result = prime * result + theType.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (null == obj) return false;
        if (getClass() != obj.getClass()) return false;
        SerialisedKey other = (SerialisedKey) obj;
        // == is enough for enum constants. A null name makes equals and hashCode throw.
        return theType == other.theType &&
               theName.equals(other.theName);
    }

    @Override
    public String toString() {
        // For example, TOPIC_VIEW with name "x" prints "TOPIC_VIEW.x".
        return theType + "." + theName;
    }
}
