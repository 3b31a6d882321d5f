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

    RemoveListener(ControlRegistry.ControlPoint point, PeerSession peerSession) {
        this.point = point;
        this.peerSession = peerSession;
    }

    @Override
    public void onClosing(InternalClient client) {
        // On close, the peer leaves the default group pool. The listener then removes itself,
        // since the session is going away.
        point.removeFromPool(ControlGroup.DEFAULT, peerSession);
        client.removeClientListener(this);
    }

    @Override
    public int hashCode() {
        // Hash and equality depend only on point and peer session, which lets
        // ControlDeregistrationService remove this listener using a fresh instance.
        final int prime = 31;
        return prime * point.hashCode() + peerSession.hashCode();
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
        return true;
    }
}
