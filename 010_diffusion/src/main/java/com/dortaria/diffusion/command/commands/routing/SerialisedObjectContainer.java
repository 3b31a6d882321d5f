package com.dortaria.diffusion.command.commands.routing;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.jcip.annotations.NotThreadSafe;

/**
 * A container to hold serialisable objects, grouped into security stores,
 * topic views and others.
 * <P>
 * A container is not thread safe.
 *
 */
@NotThreadSafe
public final class SerialisedObjectContainer {

    /**
     * Initial capacity of 2; the map still grows if more security stores are added.
     */
    private final Map<SerialisedKey, SerialisedObject> theSecurityStores =
        new HashMap<>(2);
    /**
     * LinkedHashMap keeps topic views in insertion order, which getTopicViews and getAll keep;
     * putting an existing key again keeps its first position.
     */
    private final Map<SerialisedKey, SerialisedObject> theTopicViews =
        new LinkedHashMap<>();
    private final Map<SerialisedKey, SerialisedObject> theOthers =
        new HashMap<>();

    /**
     * Constructor.
     */
    public SerialisedObjectContainer() {
        // Default constructor
    }

    /**
     * Constructor.
     *
     * @param serialisables a collection of serialisable objects to add
     */
    public SerialisedObjectContainer(
            final Collection<SerialisedObject> serialisables) {
        // The key's type decides which map holds each object, and a later object with an equal key
        // replaces an earlier one. A null collection or element throws NullPointerException.
        serialisables.forEach(v -> {
            SerialisedKey k = v.getKey();
            SerialisedKey.Type type = k.getType();
            if (type == SerialisedKey.Type.TOPIC_VIEW) {
                theTopicViews.put(k, v);
            } else if (type == SerialisedKey.Type.SECURITY_STORE) {
                theSecurityStores.put(k, v);
            } else {
                theOthers.put(k, v);
            }
        });
    }

    /**
     * Adds a serialisable object to this container.
     *
     * @param object the serialisable object
     * @return the previous value associated with the key, or
     *   {@code null} if there was no mapping for the key.
     */
    public SerialisedObject add(final SerialisedObject object) {
        // Routes by key type exactly as the constructor does, so a key lives in only one of the
        // three maps.
        SerialisedKey key = object.getKey();
        SerialisedKey.Type type = key.getType();
        if (type == SerialisedKey.Type.TOPIC_VIEW) {
            return theTopicViews.put(key, object);
        } else if (type == SerialisedKey.Type.SECURITY_STORE) {
            return theSecurityStores.put(key, object);
        } else {
            return theOthers.put(key, object);
        }
    }

    /**
     * Removes a serialisable object from the container.
     *
     * @param key the key of the serialisable object
     * @return the previous value associated with {@code key}, or
     *   {@code null} if there was no mapping for {@code key}.
     */
    public SerialisedObject remove(SerialisedKey key) {
        // Looks only in the map matching the key's type, so the key must have the same type it had
        // when the object was put.
        final SerialisedKey.Type type = key.getType();
        if (type == SerialisedKey.Type.TOPIC_VIEW) {
            return theTopicViews.remove(key);
        } else if (type == SerialisedKey.Type.SECURITY_STORE) {
            return theSecurityStores.remove(key);
        } else {
            return theOthers.remove(key);
        }
    }

    /**
     * @param key the key
     * @return the security store object present in the container that
     * corresponds to the given {@link SerialisedKey}
     */
    public SerialisedObject getSecurityStore(SerialisedKey key) {
        // Returns null when absent; only keys of type SECURITY_STORE can match.
        return theSecurityStores.get(key);
    }

    /**
     * @return the security store serialisable objects in this container
     */
    public List<SerialisedObject> getSecurityStores() {
        return new ArrayList<>(theSecurityStores.values());
    }

    /**
     * @return the topic view serialisable objects in this container
     */
    public List<SerialisedObject> getTopicViews() {
        // Returns a copy, so changes to the list do not affect the container.
        return new ArrayList<>(theTopicViews.values());
    }

    /**
     * @return the remaining serialisable objects in this container
     */
    public List<SerialisedObject> getOthers() {
        return new ArrayList<>(theOthers.values());
    }

    /**
     * @return all serialisable objects in this container
     */
    public List<SerialisedObject> getAll() {
        // Presized to the total count so the three addAll calls never resize.
        List<SerialisedObject> allValues =
            new ArrayList<>(
                theSecurityStores.size() +
                theTopicViews.size() +
                theOthers.size());
        // Order is security stores, then topic views in insertion order, then others; order within
        // the two HashMap groups is unspecified.
        allValues.addAll(theSecurityStores.values());
        allValues.addAll(theTopicViews.values());
        allValues.addAll(theOthers.values());
        return allValues;
    }

    /**
     * Clears all objects from the container.
     */
    public void clear() {
        theSecurityStores.clear();
        theTopicViews.clear();
        theOthers.clear();
    }

    /**
     * Returns {@code true} if this container holds no objects.
     *
     * @return {@code true} if this container holds no objects
     */
    public boolean isEmpty() {
        return theSecurityStores.isEmpty() &&
            theTopicViews.isEmpty() &&
            theOthers.isEmpty();
    }

    /**
     * @return the number of objects in this container
     */
    public int size() {
        return theSecurityStores.size() + theTopicViews.size() + theOthers.size();
    }

    @Override
    public int hashCode() {
        return Objects.hash(theSecurityStores, theTopicViews, theOthers);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof SerialisedObjectContainer)) {
            return false;
        }
        final SerialisedObjectContainer other = (SerialisedObjectContainer) obj;
        return theSecurityStores.equals(other.theSecurityStores) &&
            theTopicViews.equals(other.theTopicViews) &&
            theOthers.equals(other.theOthers);
    }
}
