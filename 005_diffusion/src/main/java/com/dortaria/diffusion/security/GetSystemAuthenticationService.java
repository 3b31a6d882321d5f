/*
 * Answers a request for the system authentication configuration. After the view-security
 * permission check it reads the store's model and copies out the principals, the anonymous action,
 * the roles for anonymous sessions and the session property validators. Each principal keeps only
 * its name, roles and locking principal, so nothing else on the stored principal reaches the
 * caller. Validators are converted by kind: set validators become value lists and regex validators
 * become pattern matches.
 */
package com.dortaria.diffusion.security;

import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SessionPropertyValidation;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemAuthenticationConfiguration;
import com.dortaria.diffusion.client.features.control.clients.SystemAuthenticationControl.SystemPrincipal;
import com.dortaria.diffusion.client.types.GlobalPermission;
import com.dortaria.diffusion.collections.ImmutableEnumSet;
import com.dortaria.diffusion.command.commands.routing.SessionDescription;
import com.dortaria.diffusion.command.receiver.CommandService;
import com.dortaria.diffusion.security.common.MatchesSessionPropertyValidationImpl;
import com.dortaria.diffusion.security.common.SystemAuthenticationConfigurationImpl;
import com.dortaria.diffusion.security.common.SystemPrincipalImpl;
import com.dortaria.diffusion.security.common.ValuesSessionPropertyValidationImpl;
import com.dortaria.diffusion.server.security.authorisation.annotations.GlobalPermissions;
import com.dortaria.diffusion.server.security.authorisation.enforcement.AccessControl;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.PropertyValidation;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.SystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.store.systemauthentication.SystemAuthenticationStore;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Command service that returns the system authentication configuration held
 * by the system authentication store. Password hashes are not returned.
 * <p>
 * This requires the caller to have {@link GlobalPermission#VIEW_SECURITY}.
 */
public final class GetSystemAuthenticationService
    implements CommandService<Void, SystemAuthenticationConfiguration, SessionDescription> {

    /**
     * Shared by every request; it holds the single permission checked in onRequest.
     */
    private static final ImmutableEnumSet<GlobalPermission> VIEW_SECURITY_PERMISSIONS =
        ImmutableEnumSet.of(GlobalPermission.VIEW_SECURITY);

    private final SystemAuthenticationStore theStore;

    /**
     * Constructor.
     *
     * @param store the system authentication store
     */
    public GetSystemAuthenticationService(SystemAuthenticationStore store) {
        theStore = store;
    }

    @Override
    @GlobalPermissions(GlobalPermission.VIEW_SECURITY)
    public void onRequest(
        SessionDescription session,
        Void command,
        ServiceCallback<SystemAuthenticationConfiguration> callback) {
        // Checked here as well as declared in the annotation, and done before the model is read.
        AccessControl.check(VIEW_SECURITY_PERMISSIONS);
        // The model is read once per request, so the principals and validators come from the same
        // model.
        callback.respond(toConfiguration(theStore.getModel()));
    }

    private static SystemAuthenticationConfiguration toConfiguration(SystemAuthenticationModel model) {
        // One entry per principal, in the iteration order of the model's principal map.
        final List<SystemPrincipal> principals = new ArrayList<>(model.getPrincipals().size());
        for (Principal principal : model.getPrincipals().values()) {
            // Only the name, roles and locking principal are copied; a principal with no locking
            // principal gets null rather than an empty Optional.
            principals.add(new SystemPrincipalImpl(
                principal.getName(),
                principal.getRoles(),
                principal.getLockingPrincipal().orElse(null)));
        }

        // A LinkedHashMap keeps the validators in the order the model's map yields them, keyed as
        // in the model.
        final Map<String, SessionPropertyValidation> validations = new LinkedHashMap<>();
        for (Map.Entry<String, PropertyValidation.Validator> entry :
            model.getPropertyValidation().getValidators().entrySet()) {
            final PropertyValidation.Validator validator = entry.getValue();
            // A validator of any kind other than these two is skipped, so its key is absent from
            // the returned map.
            if (validator instanceof PropertyValidation.Validator.SetValidator) {
                validations.put(entry.getKey(), new ValuesSessionPropertyValidationImpl(
                    ((PropertyValidation.Validator.SetValidator) validator).getSet()));
            }
            else if (validator instanceof PropertyValidation.Validator.RegexValidator) {
                validations.put(entry.getKey(), new MatchesSessionPropertyValidationImpl(
                    ((PropertyValidation.Validator.RegexValidator) validator).getRegex()));
            }
        }

        // The anonymous action and the anonymous roles pass through unchanged from the model.
        return new SystemAuthenticationConfigurationImpl(
            principals,
            model.getAnonymousAction(),
            model.getRolesForAnonymousSessions(),
            validations);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName();
    }
}
