package com.dortaria.diffusion.server.security.persistence.store.systemauthentication;

import com.dortaria.diffusion.security.persistence.dsl.CommandProcessor;
import com.dortaria.diffusion.security.persistence.dsl.SystemAuthenticationCommandProcessor;
import com.dortaria.diffusion.server.security.persistence.model.DuplicateKeyException;
import com.dortaria.diffusion.server.security.persistence.model.UnknownKeyException;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.MutableSystemAuthenticationModel;
import com.dortaria.diffusion.server.security.persistence.model.systemauthentication.Principal;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * Commands get added to the model which is then persisted to file. If any further operations are required, they can be
 * added here.
 */
@NotThreadSafe
class SystemAuthenticationCommandsToModel implements SystemAuthenticationCommandProcessor {
    /**
     * The model is kept by reference and mutated in place. The class is not thread-safe, so
     * callers must serialise commands against it.
     */
    private final MutableSystemAuthenticationModel theModel;

    /**
     * Constructor.
     *
     * @param model the authentication model
     */
    /*package*/ SystemAuthenticationCommandsToModel(MutableSystemAuthenticationModel model) {
        theModel = model;
    }

    /**
     * These methods are final, so subclasses can only add work after a change through the on*
     * hooks and cannot alter how the model is updated.
     */
    @Override
    public final CommandProcessor.CommandResult addPrincipal(
        String userid,
        String password,
        Set<String> roles,
        String comment) {
        final Principal principal;
        try {
            // The model is updated first. The hook only runs when this succeeds, so a rejected
            // command writes nothing out.
            principal = theModel.addPrincipal(userid, password, roles, comment);
        }
        catch (IllegalArgumentException ignored) {
            // Any IllegalArgumentException from the model is reported as a bad name. The
            // exception's own detail is dropped.
            return CommandProcessor.CommandResult.error(
                "Invalid principal name " + userid);
        }
        catch (DuplicateKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Duplicate principal " + userid);
        }
        onAddPrincipal(principal);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the add principal action out.
     *
     * @param principal the new principal
     */
    protected void onAddPrincipal(Principal principal) {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult addPrincipalEncrypted(
        String userid,
        String encryptedPassword,
        Set<String> roles,
        String comment) {

        final Principal principal;
        try {
            principal = theModel.addPrincipalEncrypted(userid, encryptedPassword, roles, comment);
        }
        catch (IllegalArgumentException ignored) {
            // Here the same exception covers a bad name or a badly formatted encrypted password.
            // The message cannot tell the two apart.
            return CommandProcessor.CommandResult.error(
                "Invalid principal name " + userid + " or encrypted password format");
        }
        catch (DuplicateKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Duplicate principal " + userid);
        }
        onAddPrincipal(principal);
        return CommandProcessor.CommandResult.success();
    }

    @Override
    public final CommandProcessor.CommandResult setPassword(String userid, String password) {
        final Principal principal;
        try {
            principal = theModel.setPassword(userid, password);
        }
        catch (UnknownKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Unknown principal " + userid);
        }
        catch (SecurityException ignored) {
            // The SecurityException message is passed through unchanged as the command's error
            // text.
            return CommandProcessor.CommandResult.error(ignored.getMessage());
        }
        // A password change is written as a removal followed by a fresh add, so the output holds
        // the principal with its new password. Keep this order: on replay, a removal placed after
        // the add would delete the principal.
        onRemovePrincipal(userid);
        onAddPrincipal(principal);
        return CommandProcessor.CommandResult.success();
    }

    @Override
    public final CommandProcessor.CommandResult verifyPassword(String userid, String password) {
        try {
            // A wrong password and an unknown principal both give an error. No hook is called, so
            // a check never writes anything.
            if (!theModel.checkPassword(userid, password)) {
                return CommandProcessor.CommandResult.error(
                    "Password verification for " + userid + " failed");
            }
        }
        catch (UnknownKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Unknown principal " + userid);
        }
        return CommandProcessor.CommandResult.success();
    }

    @Override
    public final CommandProcessor.CommandResult assignRoles(String principalName, Set<String> roles) {
        try {
            theModel.assignRoles(principalName, roles);
        }
        catch (UnknownKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Unknown principal " + principalName);
        }
        catch (SecurityException ignored) {
            return CommandProcessor.CommandResult.error(ignored.getMessage());
        }
        onAssignRoles(principalName, roles);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the assign roles action out.
     *
     * @param principalName principal to assign roles to
     * @param roles the roles to assign
     */
    protected void onAssignRoles(String principalName, Set<String> roles) {
        // Let subclass override
    }


    @Override
    public final CommandProcessor.CommandResult removePrincipal(String userid) {
        try {
            theModel.removePrincipal(userid);
        }
        catch (UnknownKeyException ignored) {
            return CommandProcessor.CommandResult.error(
                "Unknown principal " + userid);
        }
        catch (SecurityException ignored) {
            return CommandProcessor.CommandResult.error(ignored.getMessage());
        }
        onRemovePrincipal(userid);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the remove principal action out.
     *
     * @param principalName principal to remove
     */
    protected void onRemovePrincipal(String principalName) {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult allowAnonymousConnections(Set<String> roles) {
        // No failure path is handled here. An exception from the model propagates to the caller,
        // and the hook is then skipped.
        theModel.allowAnonymousConnections(roles);
        onAllowAnonymousConnections(roles);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the allow anonymous connections action out.
     *
     * @param roles the roles to assign to anonymous connections
     */
    protected void onAllowAnonymousConnections(Set<String> roles) {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult denyAnonymousConnections() {
        theModel.denyAnonymousConnections();
        onDenyAnonymousConnections();
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the deny anonymous connections action out.
     */
    protected void onDenyAnonymousConnections() {
        //Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult abstainAnonymousConnections() {
        theModel.abstainAnonymousConnections();
        onAbstainAnonymousConnections();
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the abstain anonymous connections action out.
     */
    protected void onAbstainAnonymousConnections() {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult trustClientProposedPropertyIn(
        String propertyName,
        Set<String> values) {
        theModel.trustClientProposedPropertyIn(propertyName, values);
        onTrustClientProposedPropertyIn(propertyName, values);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the trust property in values action out.
     *
     * @param propertyName the property name for which to trust
     * @param values the property values for which to trust
     */
    protected void onTrustClientProposedPropertyIn(String propertyName, Set<String> values) {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult trustClientProposedPropertyMatches(
        String propertyName,
        String regex) {
        theModel.trustClientProposedPropertyMatches(propertyName, regex);
        onTrustClientProposedPropertyMatches(propertyName, regex);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the trust property matches action out.
     *
     * @param propertyName the property name for which to trust
     * @param regex the {@link java.util.regex.Pattern regex} for which to trust
     */
    protected void onTrustClientProposedPropertyMatches(String propertyName, String regex) {
        // Let subclass override
    }

    @Override
    public final CommandProcessor.CommandResult ignoreClientProposedProperty(String propertyName) {
        theModel.ignoreClientProposedProperty(propertyName);
        onIgnoreClientProposedProperty(propertyName);
        return CommandProcessor.CommandResult.success();
    }

    /**
     * Override this to write the ignore property action out.
     *
     * @param propertyName the property name for which to ignore
     */
    protected void onIgnoreClientProposedProperty(String propertyName) {
        // Let subclass override
    }
}
