package com.dortaria.diffusion.security.persistence.dsl.generated;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ErrorNode;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * This class provides an empty implementation of
 * {@link SystemAuthenticationListener}, which can be extended to create a
 * listener which only needs to handle a subset of the available methods.
 */
public class SystemAuthenticationBaseListener
	implements SystemAuthenticationListener {
	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAddPrincipal(
		SystemAuthenticationParser.AddPrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAddPrincipal(
		SystemAuthenticationParser.AddPrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAddPrincipalEncrypted(
		SystemAuthenticationParser.AddPrincipalEncryptedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAddPrincipalEncrypted(
		SystemAuthenticationParser.AddPrincipalEncryptedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAddPrincipalLocked(
		SystemAuthenticationParser.AddPrincipalLockedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAddPrincipalLocked(
		SystemAuthenticationParser.AddPrincipalLockedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAddPrincipalEncryptedLocked(
		SystemAuthenticationParser.AddPrincipalEncryptedLockedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAddPrincipalEncryptedLocked(
		SystemAuthenticationParser.AddPrincipalEncryptedLockedContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterRemovePrincipal(
		SystemAuthenticationParser.RemovePrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitRemovePrincipal(
		SystemAuthenticationParser.RemovePrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAssignRoles(
		SystemAuthenticationParser.AssignRolesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAssignRoles(
		SystemAuthenticationParser.AssignRolesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterSetPassword(
		SystemAuthenticationParser.SetPasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitSetPassword(
		SystemAuthenticationParser.SetPasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterVerifyPassword(
		SystemAuthenticationParser.VerifyPasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitVerifyPassword(
		SystemAuthenticationParser.VerifyPasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAllowAnonymous(
		SystemAuthenticationParser.AllowAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAllowAnonymous(
		SystemAuthenticationParser.AllowAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterAbstainAnonymous(
		SystemAuthenticationParser.AbstainAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitAbstainAnonymous(
		SystemAuthenticationParser.AbstainAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterDenyAnonymous(
		SystemAuthenticationParser.DenyAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitDenyAnonymous(
		SystemAuthenticationParser.DenyAnonymousContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterTrustClientProposedPropertyIn(
		SystemAuthenticationParser.TrustClientProposedPropertyInContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitTrustClientProposedPropertyIn(
		SystemAuthenticationParser.TrustClientProposedPropertyInContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterTrustClientProposedPropertyMatches(
		SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitTrustClientProposedPropertyMatches(
		SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterIgnoreClientProposedProperty(
		SystemAuthenticationParser.IgnoreClientProposedPropertyContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitIgnoreClientProposedProperty(
		SystemAuthenticationParser.IgnoreClientProposedPropertyContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterPrincipal(SystemAuthenticationParser.PrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitPrincipal(SystemAuthenticationParser.PrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterPassword(SystemAuthenticationParser.PasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitPassword(SystemAuthenticationParser.PasswordContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterRole(SystemAuthenticationParser.RoleContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitRole(SystemAuthenticationParser.RoleContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterLockPrincipal(
		SystemAuthenticationParser.LockPrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitLockPrincipal(
		SystemAuthenticationParser.LockPrincipalContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterProperty(SystemAuthenticationParser.PropertyContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitProperty(SystemAuthenticationParser.PropertyContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterPropertyValue(
		SystemAuthenticationParser.PropertyValueContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitPropertyValue(
		SystemAuthenticationParser.PropertyValueContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterRegex(SystemAuthenticationParser.RegexContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitRegex(SystemAuthenticationParser.RegexContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterRoles(SystemAuthenticationParser.RolesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitRoles(SystemAuthenticationParser.RolesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterPropertyValues(
		SystemAuthenticationParser.PropertyValuesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitPropertyValues(
		SystemAuthenticationParser.PropertyValuesContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterCommands(SystemAuthenticationParser.CommandsContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitCommands(SystemAuthenticationParser.CommandsContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterLine(SystemAuthenticationParser.LineContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitLine(SystemAuthenticationParser.LineContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void enterEveryRule(ParserRuleContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void exitEveryRule(ParserRuleContext ctx) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void visitTerminal(TerminalNode node) { }

	/**
	 * {@inheritDoc}
	 *
	 * <p>
	 * The default implementation does nothing.
	 * </p>
	 */
	@Override
	public void visitErrorNode(ErrorNode node) { }
}
