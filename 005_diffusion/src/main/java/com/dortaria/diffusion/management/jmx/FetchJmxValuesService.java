/*
 * Handles JMX fetch commands from sessions: it checks that the caller holds VIEW_SERVER, passes
 * the request to JmxServices and sends the response through the callback once the returned future
 * completes. The untyped onRequest required by CommandService only casts and forwards to the typed
 * one.
 */
package com.dortaria.diffusion.management.jmx;

import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.management.JmxFetchRequest;
import com.dortaria.diffusion.command.commands.management.JmxFetchResponse;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;

import net.jcip.annotations.ThreadSafe;

/**
 * Command service that fetch info from JMX and returns in CBOR
 *
 */
@ThreadSafe
public class FetchJmxValuesService implements CommandService {

    private static final ImmutableEnumSet<GlobalPermission> REQUIRED_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SERVER);

    private final JmxServices jmxServices;

    /**
     * Constructor.
     *
     * @param jmxServices
     */
    public FetchJmxValuesService(JmxServices jmxServices) {
        this.jmxServices = jmxServices;
    }

    /**
     * Fetches the requested JMX values and responds with them.
     *
     * @param session
     * @param command
     * @param callback
     */
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(
            Object session,
            JmxFetchRequest command,
            ServiceCallback<JmxFetchResponse> callback) {
        // The permission check runs before any JMX work starts.
        AccessControl.check(REQUIRED_PERMISSIONS);

        // The callback runs from thenAccept when the future completes, which may be on another
        // thread if the future was not already complete.
        jmxServices
                .fetchJmxValues(session, command)
                .thenAccept(callback::respond);
    }

    @Override
    @SuppressWarnings("unchecked")
    @GlobalPermissions(GlobalPermission.VIEW_SERVER)
    public void onRequest(Object session, Object command, ServiceCallback callback) {
        // A command of another type fails here with ClassCastException.
        onRequest(session, (JmxFetchRequest) command, callback);
    }
}
