package com.dortaria.diffusion.servers;

import com.dortaria.diffusion.client.features.control.RemoteServers;
import com.dortaria.diffusion.client.types.ErrorReport;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.jcip.annotations.Immutable;

/**
 * The result of creating a remote server: the remote server created, or the
 * errors that prevented it.
 */
@Immutable
public final class CreateRemoteServerResult {

    private final RemoteServers.RemoteServer theRemoteServer;
    private final List<ErrorReport> theErrors;

    /**
     * Constructor.
     *
     * @param remoteServer the remote server created, or null if there are errors
     * @param errors the errors, empty if the remote server was created
     */
    public CreateRemoteServerResult(RemoteServers.RemoteServer remoteServer, List<ErrorReport> errors) {
        theRemoteServer = remoteServer;
        theErrors = Collections.unmodifiableList(errors);
    }

    /**
     * @param remoteServer the definition of the remote server created
     * @return a successful result, showing the remote server without its
     *         credentials
     */
    public static CreateRemoteServerResult success(RemoteServerDefinition remoteServer) {
        return new CreateRemoteServerResult(RemoteServerImpl.create(remoteServer), Collections.emptyList());
    }

    /**
     * @param errors the errors that prevented the remote server being created
     * @return a failed result
     */
    public static CreateRemoteServerResult errors(List<ErrorReport> errors) {
        return new CreateRemoteServerResult(null, errors);
    }

    /**
     * @return the remote server created, or null if there are errors
     */
    public RemoteServers.RemoteServer getRemoteServer() {
        return theRemoteServer;
    }

    /**
     * @return the errors, empty if the remote server was created
     */
    public List<ErrorReport> getErrors() {
        return theErrors;
    }

    @Override
    public int hashCode() {
        return Objects.hash(theRemoteServer, theErrors);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof CreateRemoteServerResult)) {
            return false;
        }
        final CreateRemoteServerResult other = (CreateRemoteServerResult) obj;
        return Objects.equals(theRemoteServer, other.theRemoteServer) && theErrors.equals(other.theErrors);
    }

    @Override
    public String toString() {
        return "CreateRemoteServerResult [RemoteServer=" + theRemoteServer + ", Errors=" + theErrors + "]";
    }
}
