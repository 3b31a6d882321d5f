package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.clients.manager.ClientSessions;
import com.dortaria.diffusion.collections.ImmutableSet;
import com.dortaria.diffusion.command.sender.ServiceWiring;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registry.ControlRegistry;
import com.dortaria.diffusion.utils.tuple.Pair;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.jcip.annotations.ThreadSafe;

/**
 * The link from sessions to the {@link ControlRegistry.ControlPoint}s they are
 * associated with via a pool.
 */
@ThreadSafe
public final class SessionsToControlPoints {

    /**
     * Maps a session to the entries where the session is part of the pool in a
     * control point.
     */
    private final Map<ServiceWiring, ImmutableSet<Pair<ControlRegistry.ControlPoint, ControlGroup>>>
        controlPointsForSession;

    /**
     * What is done when a session closes, after it leaves its control points.
     */
    private final Map<ServiceWiring, Queue<Runnable>> closeActionsForSession = new ConcurrentHashMap<>();

    /**
     * Constructor.
     *
     * @param sessions
     *            the source of close session events
     */
    public SessionsToControlPoints(ClientSessions sessions) {
        controlPointsForSession = new ConcurrentHashMap<>();
        // Close events drive cleanup: the closing session's wiring is taken out of every control
        // point pool it was added to.
        sessions.addCloseListener(this::sessionClosed);
    }

    private void sessionClosed(InternalClient client) {
        final ServiceWiring serviceWiring = client.getServiceWiring();
        // The map entry is removed atomically, so each pair is removed from its pool at most once
        // even if a close is reported twice. A later add for the same wiring starts a new set.
        final ImmutableSet<Pair<ControlRegistry.ControlPoint, ControlGroup>> removed = controlPointsForSession.remove(serviceWiring);
        if (removed != null) {
            removed.forEach(p -> p.getFirst().removeFromPool(p.getSecond(), serviceWiring));
        }
        final Queue<Runnable> actions = closeActionsForSession.remove(serviceWiring);
        if (actions != null) {
            actions.forEach(Runnable::run);
        }
    }

    /**
     * Add a {@link ControlRegistry.ControlPoint} and {@link ControlGroup} to a
     * session's list.
     *
     * @param session the session
     * @param controlPoint the control point
     * @param controlGroup the control group
     */
    void add(ServiceWiring session, ControlRegistry.ControlPoint controlPoint, ControlGroup controlGroup) {
        final Pair<ControlRegistry.ControlPoint, ControlGroup> entry = Pair.of(controlPoint, controlGroup);
        // compute makes read-and-extend atomic per session, so concurrent adds are not lost. Sets
        // are replaced rather than mutated, so sessionClosed iterates a stable set.
        controlPointsForSession.compute(
            session,
            (ps, existing) -> {
                if (existing == null) {
                    return ImmutableSet.of(entry);
                }

                return existing.with(entry);
            });
    }

    /**
     * Do something when a session closes.
     *
     * @param session the session
     * @param action what to do
     */
    void onClose(ServiceWiring session, Runnable action) {
        closeActionsForSession.computeIfAbsent(session, s -> new ConcurrentLinkedQueue<>()).add(action);
    }

    /**
     * Remove a {@link ControlRegistry.ControlPoint} and {@link ControlGroup}
     * from a session's list.
     *
     * @param session the session
     * @param controlPoint the control point
     * @param controlGroup the control group
     */
    void remove(ServiceWiring session, ControlRegistry.ControlPoint controlPoint, ControlGroup controlGroup) {
        final Pair<ControlRegistry.ControlPoint, ControlGroup> entry = Pair.of(controlPoint, controlGroup);
        // Nothing is created for a session with no entry. A pair that was never added leaves the
        // set unchanged.
        controlPointsForSession.computeIfPresent(
                session,
                (s, cps) -> cps.without(entry));
    }
}
