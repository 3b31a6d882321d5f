package com.dortaria.diffusion.management;

import com.dortaria.diffusion.api.management.Manageable;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.management.ObjectName;

/**
 * Something that allows diffusion's management facade to be controlled.
 * Implementations of this interface are threadsafe.
 */
public interface ManagementService {

    /**
     * The support behind the static methods, which the classic components call.
     * Every static method does nothing while no support is set. close() clears
     * it.
     */
    AtomicReference<ManagementServiceSupport> SUPPORT = new AtomicReference<>();

    /**
     * Registers the given mbean with the management service so it is published.
     *
     * @param mBeanImplementation The mbean to register.
     * @param mBeanInterface The mbean interface.
     * @param type For example {@literal Session Tree}.
     * @param name only specify if there are more than one mbean of the same
     * type
     * @param additionalProperties other properties to specify in the mbean name
     */
    <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type,
        String name,
        List<Pair<String, String>> additionalProperties);

    /**
     * Registers the given mbean with the management service so it is published.
     *
     * @param mBeanImplementation The mbean to register.
     * @param mBeanInterface The mbean interface.
     * @param type For example {@literal Session Tree}.
     * @param name only specify if there are more than one mbean of the same
     * type
     */
    default <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type,
        String name) {

        // An empty list means the object name carries no extra properties.
        register(mBeanImplementation, mBeanInterface, type, name, Collections.emptyList());
    }

    /**
     * Registers the given mbean with the management service so it is published.
     *
     * @param mBeanImplementation The mbean to register.
     * @param mBeanInterface The mbean interface.
     * @param type For example {@literal Session Tree}.
     */
    default <T> void register(
        T mBeanImplementation,
        Class<T> mBeanInterface,
        String type) {

        // The null name is passed through. ManagementServiceImpl then builds a name with no name
        // key.
        register(mBeanImplementation, mBeanInterface, type, null, Collections.emptyList());
    }

    /**
     * Unregisters the mbean with the matching type, name and properties.
     */
    void unregister(String type, String name, List<Pair<String, String>> additionalProperties);

    /**
     * Unregisters the mbean with the matching type, name.
     */
    default void unregister(String type, String name) {
        // Matches only a bean registered with the same type and name and no additional properties.
        unregister(type, name, Collections.emptyList());
    }

    /**
     * Unregisters the mbean with the matching type.
     */
    default void unregister(String type) {
        // Matches only a bean registered with this type, no name and no additional properties.
        unregister(type, null, Collections.emptyList());
    }

    static void setSupport(ManagementServiceSupport support) {
        SUPPORT.set(support);
    }

    static boolean hasSupport() {
        return SUPPORT.get() != null;
    }

    static void register(Manageable manageable) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.register(manageable);
        }
    }

    static void registerAnnotated(Manageable manageable, Class<?> interfaceClass) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.registerAnnotated(manageable, interfaceClass);
        }
    }

    static void registerAnnotated(Object obj, Class<?> interfaceClass, ObjectName objectName) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.registerAnnotated(obj, interfaceClass, objectName);
        }
    }

    static void registerTopic(Manageable topic) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.registerTopic(topic);
        }
    }

    static void unRegisterTopic(Manageable topic) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.unRegisterTopic(topic);
        }
    }

    static void unregister(Manageable manageable) {
        final ManagementServiceSupport support = SUPPORT.get();
        if (support != null) {
            support.unregister(manageable);
        }
    }

    /**
     * Closes the support and clears it, so later static calls do nothing.
     */
    static void close() {
        final ManagementServiceSupport support = SUPPORT.getAndSet(null);
        if (support != null) {
            support.close();
        }
    }
}
