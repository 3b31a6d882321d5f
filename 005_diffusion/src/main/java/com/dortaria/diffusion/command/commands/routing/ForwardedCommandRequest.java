package com.dortaria.diffusion.command.commands.routing;

import com.dortaria.diffusion.io.bytes.IBytes;

import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * A command forwarded to another member of the cluster, to be run there by
 * the service it names on behalf of the session described.
 */
@Immutable
public final class ForwardedCommandRequest {

    private final int serviceId;
    private final SessionDescription session;
    private final IBytes command;

    /**
     * Constructor.
     *
     * @param serviceId the id of the service to run the command
     * @param session the session on whose behalf it runs
     * @param command the serialised command
     */
    public ForwardedCommandRequest(int serviceId, SessionDescription session, IBytes command) {
        this.serviceId = serviceId;
        this.session = session;
        this.command = command;
    }

    /**
     * @return the id of the service to run the command
     */
    public int getServiceId() {
        return serviceId;
    }

    /**
     * @return the session on whose behalf the command runs
     */
    public SessionDescription getSession() {
        return session;
    }

    /**
     * @return the serialised command
     */
    public IBytes getCommand() {
        return command;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        final ForwardedCommandRequest that = (ForwardedCommandRequest) o;

        return serviceId == that.serviceId &&
            Objects.equals(session, that.session) &&
            command.equalBytes(that.command);
    }

    @Override
    public int hashCode() {
        return Objects.hash(serviceId, session, command);
    }

    @Override
    public String toString() {
        return "ForwardedCommandRequest [serviceId=" + serviceId + ", session=" + session + ", command=" + command + "]";
    }
}
