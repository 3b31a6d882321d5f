/*
 * Holds one status as a command response, with equality and hash code taken from that status
 * alone.
 */
package com.dortaria.diffusion.command.commands;

import com.dortaria.diffusion.command.StatusResponse;

import net.jcip.annotations.Immutable;

/**
 * A {@link StatusResponse} holding the status it is created with.
 */
@Immutable
public final class StatusResponseImpl implements StatusResponse {

    private final Status theStatus;

    /**
     * Constructor.
     *
     * @param status the status
     */
    public StatusResponseImpl(Status status) {
        theStatus = status;
    }

    @Override
    public Status getStatus() {
        return theStatus;
    }

    @Override
    public int hashCode() {
        // A null status makes this throw NullPointerException.
        return theStatus.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        // Statuses compare by reference, so two responses are equal only when they hold the same
        // status object.
        return this == o ||
            o instanceof StatusResponseImpl && theStatus == ((StatusResponseImpl) o).theStatus;
    }

    @Override
    public String toString() {
        return "StatusResponse [" + theStatus + "]";
    }
}
