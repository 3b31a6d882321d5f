/*
 * Builds, once when the class loads, a fixed table of Action objects keyed by id. It takes them
 * from the common service definitions, then the server service definitions, then every ActionType
 * constant. Each entry passes through put, which rejects a repeated id or name. A name map exists
 * only while the table is built and is used for that duplicate check.
 */
package com.dortaria.diffusion.journal.action;

import com.dortaria.diffusion.command.services.ServiceDefinition;
import com.dortaria.diffusion.command.services.definition.CommonServices;
import com.dortaria.diffusion.command.services.definition.ServerServices;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import net.jcip.annotations.Immutable;

/**
 * An immutable collection of actions.
 * This includes all common and server service definitions, each carrying its
 * <code>journable</code> flag, and all action types.
 */
@Immutable
public final class Actions {

    /**
     * Filled only by the static block and never changed afterwards, so the view that getAll
     * returns always shows the same set.
     */
    private static final Map<Integer, Action> ALL_BY_ID = new HashMap<>();

    static {
        // Local to class loading and dropped afterwards; it serves only to detect duplicate names
        // across all three sources.
        Map<String, Action> allByName = new HashMap<>();
        // Order decides which source throws on a clash: the later entry fails, so a server service
        // reusing a common service id is the one reported.
        addServiceDefinitions(ALL_BY_ID, allByName, CommonServices.BY_SERVICE_ID);
        addServiceDefinitions(ALL_BY_ID, allByName, ServerServices.BY_SERVICE_ID);
        addActionTypes(ALL_BY_ID, allByName, ActionType.values());
    }

    private Actions() {
    }

    /**
     * Gets all available actions.
     *
     * @return all available action types
     */
    public static Collection<Action> getAll() {
        return Collections.unmodifiableCollection(ALL_BY_ID.values());
    }

    static void addServiceDefinitions(
            Map<Integer, Action> allById,
            Map<String, Action> allByName,
            ServiceDefinition<?, ?>[] serviceDefinitions) {
        for (ServiceDefinition<?, ?> serviceDefinition : serviceDefinitions) {
            // Null array entries are skipped instead of failing on getID.
            if (serviceDefinition != null) {
                int id = serviceDefinition.getID();
                String name = serviceDefinition.getName();
                put(allById, allByName, id, name, serviceDefinition.isJournable());
            }
        }
    }

    static void addActionTypes(
            Map<Integer, Action> allById,
            Map<String, Action> allByName,
            ActionType[] actionTypes) {

        for (ActionType actionType : actionTypes) {
            int id = actionType.getId();
            // The enum constant name becomes the action name, for example CLIENT_CONNECTION_ACTION
            // with id 10001.
            String name = actionType.name();
            put(allById, allByName, id, name, actionType.isJournable());
        }
    }

    static void put(
            Map<Integer, Action> allById,
            Map<String, Action> allByName,
            int id,
            String name,
            boolean isJournable) {

        // Both checks run before either map is written, so the maps stay in step; a throw here
        // inside the static block surfaces as ExceptionInInitializerError.
        if (allById.containsKey(id)) {
            throw new IllegalStateException(String.format("Id %d already exist - this is not allowed", id));
        }
        if (allByName.containsKey(name)) {
            throw new IllegalStateException(String.format("Name '%s' already exist - this is not allowed", name));
        }

        Action action = new Action(id, name, isJournable);
        allById.put(id, action);
        allByName.put(name, action);
    }
}
