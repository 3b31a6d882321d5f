package com.dortaria.diffusion.server.control.services;

import com.dortaria.diffusion.clients.ClientListeners;
import com.dortaria.diffusion.clients.InternalClient;
import com.dortaria.diffusion.command.sender.PeerSession;
import com.dortaria.diffusion.control.ControlGroup;
import com.dortaria.diffusion.control.registry.ControlRegistry;

/**
 * Removes the peer session from the control pool once a session has been closed.
 * 
 */
final class RemoveListener extends ClientListeners.SkeletonInternalClientListener {

    private final ControlRegistry.ControlPoint point;
    private final PeerSession peerSession;
    private final ControlGroup group;

    RemoveListener(ControlRegistry.ControlPoint point, PeerSession peerSession, ControlGroup group) {
        this.point = point;
        this.peerSession = peerSession;
        this.group = group;
    }

    @Override
    public void onClosing(InternalClient client) {
        // On close, the peer leaves the pool of the group it registered with. The listener then
        // removes itself, since the session is going away.
        point.removeFromPool(group, peerSession);
        client.removeClientListener(this);
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on point, peer session and group, which lets
        // ControlDeregistrationService remove this listener using a fresh instance.
        final int prime = 31;
        return prime * (prime * point.hashCode() + peerSession.hashCode()) + group.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        RemoveListener other = (RemoveListener) obj;
        if (!point.equals(other.point)) {
            return false;
        }
        if (!peerSession.equals(other.peerSession)) {
            return false;
        }
        if (!group.equals(other.group)) {
            return false;
        }
        return true;
    }
}
