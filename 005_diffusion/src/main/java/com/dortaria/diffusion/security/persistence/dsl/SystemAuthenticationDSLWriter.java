package com.dortaria.diffusion.security.persistence.dsl;

import java.util.Set;

import net.jcip.annotations.NotThreadSafe;

/**
 * A system authentication DSL writer.
 *
 */
@NotThreadSafe
public final class SystemAuthenticationDSLWriter extends AbstractDSLWriter {

    /**
     * {@code CommandWriter} constructor.
     *
     * @param writer the {@code CommandWriter} to use
     */
    public SystemAuthenticationDSLWriter(CommandWriter writer) {
        super(writer);
    }

    /**
     * Add principal encrypted command.
     *
     * @param name the principal name
     * @param password the principal password
     * @param assignedRoles the principal assigned roles
     */
    public void addPrincipalEncrypted(String name, String password, Set<String> assignedRoles) {
        // Fragments follow the order the parser reads: name, encrypted, password, then roles.
        // Values pass through format and are read back with unquoteAndUnescape.
        writeCommand("add principal", format(name), "encrypted", format(password),
            formatStrings(assignedRoles));
    }

    /**
     * Add principal encrypted command without assigned roles.
     * @param name the principal name
     * @param password the principal password
     */
    public void addPrincipalEncrypted(String name, String password) {
        // With no roles written, the parser's roleSet gives an empty role set.
        writeCommand("add principal", format(name), "encrypted", format(password));
    }

    /**
     * Add principal encrypted command
     * that also locks the principal.
     *
     * @param name the principal name
     * @param password the principal password
     * @param lock the locking principal
     */
    public void addPrincipalEncrypted(String name, String password, String lock) {
        // Lock form with no roles. "locked by" and its value always come last, matching the Locked
        // parse contexts.
        writeCommand("add principal", format(name), "encrypted", format(password), "locked by", format(lock));
    }

    /**
     * Add principal encrypted command
     * that also locks the principal.
     *
     * @param name the principal name
     * @param password the principal password
     * @param assignedRoles the principal assigned roles
     * @param lock the locking principal
     */
    public void addPrincipalEncrypted(
        String name, String password, Set<String> assignedRoles, String lock) {

        // Roles must come before "locked by" for the command to read back as the encrypted locked
        // form.
        writeCommand(
            "add principal", format(name), "encrypted", format(password),
            formatStrings(assignedRoles), "locked by", format(lock));
    }

    /**
     * Assign roles command.
     *
     * @param principal the principal name
     * @param roles the roles
     */
    public void assignRoles(String principal, Set<String> roles) {
        writeCommand("assign roles", format(principal),
            formatStrings(roles));
    }

    /**
     * Allow anonymous connections command.
     *
     * @param roles the principal assigned roles
     */
    public void allowAnonymousConnections(Set<String> roles) {
        writeCommand("allow anonymous connections", formatStrings(roles));
    }

    /**
     * Allow anonymous connections command.
     */
    public void allowAnonymousConnections() {
        // Reads back with an empty role set, because the parser maps an absent role list to an
        // empty set.
        writeCommand("allow anonymous connections");
    }

    /**
     * Deny anonymous connections command.
     */
    public void denyAnonymousConnections() {
        writeCommand("deny anonymous connections");
    }

    /**
     * Abstain anonymous connections command.
     */
    public void abstainAnonymousConnections() {
        writeCommand("abstain anonymous connections");
    }

    /**
     * Remove principal command.
     *
     * @param principal the principal name
     */
    public void removePrincipal(String principal) {
        writeCommand("remove principal", format(principal));
    }

    /**
     * Write a trust client proposed property in command.
     * @param property name
     * @param propertyValues permitted property values
     */
    public void trustClientProposedPropertyIn(String property, Set<String> propertyValues) {
        // Keyword text here must match the K_ entries in SystemAuthenticationTokenTranslator, such
        // as "if value in".
        writeCommand("trust client proposed property", format(property), "if value in", formatStrings(propertyValues));
    }

    /**
     * Write a trust client proposed property matches command.
     * @param property name
     * @param regexValue regex defining permitted values
     */
    public void trustClientProposedPropertyMatches(String property, String regexValue) {
        writeCommand("trust client proposed property", format(property), "if value matches", format(regexValue));
    }

    /**
     * Write an ignore client proposed property command.
     * @param property name
     */
    public void ignoreClientProposedProperty(String property) {
        writeCommand("ignore client proposed property", format(property));
    }

}
