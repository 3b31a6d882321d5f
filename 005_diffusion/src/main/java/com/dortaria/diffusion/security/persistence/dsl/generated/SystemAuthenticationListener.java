package com.dortaria.diffusion.security.persistence.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SystemAuthenticationParser}.
 */
public interface SystemAuthenticationListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipal}.
	 * @param ctx the parse tree
	 */
	void enterAddPrincipal(SystemAuthenticationParser.AddPrincipalContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipal}.
	 * @param ctx the parse tree
	 */
	void exitAddPrincipal(SystemAuthenticationParser.AddPrincipalContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalEncrypted}.
	 * @param ctx the parse tree
	 */
	void enterAddPrincipalEncrypted(
		SystemAuthenticationParser.AddPrincipalEncryptedContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalEncrypted}.
	 * @param ctx the parse tree
	 */
	void exitAddPrincipalEncrypted(
		SystemAuthenticationParser.AddPrincipalEncryptedContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalLocked}.
	 * @param ctx the parse tree
	 */
	void enterAddPrincipalLocked(
		SystemAuthenticationParser.AddPrincipalLockedContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalLocked}.
	 * @param ctx the parse tree
	 */
	void exitAddPrincipalLocked(
		SystemAuthenticationParser.AddPrincipalLockedContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalEncryptedLocked}.
	 * @param ctx the parse tree
	 */
	void enterAddPrincipalEncryptedLocked(
		SystemAuthenticationParser.AddPrincipalEncryptedLockedContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#addPrincipalEncryptedLocked}.
	 * @param ctx the parse tree
	 */
	void exitAddPrincipalEncryptedLocked(
		SystemAuthenticationParser.AddPrincipalEncryptedLockedContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#removePrincipal}.
	 * @param ctx the parse tree
	 */
	void enterRemovePrincipal(
		SystemAuthenticationParser.RemovePrincipalContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#removePrincipal}.
	 * @param ctx the parse tree
	 */
	void exitRemovePrincipal(
		SystemAuthenticationParser.RemovePrincipalContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#assignRoles}.
	 * @param ctx the parse tree
	 */
	void enterAssignRoles(SystemAuthenticationParser.AssignRolesContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#assignRoles}.
	 * @param ctx the parse tree
	 */
	void exitAssignRoles(SystemAuthenticationParser.AssignRolesContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#setPassword}.
	 * @param ctx the parse tree
	 */
	void enterSetPassword(SystemAuthenticationParser.SetPasswordContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#setPassword}.
	 * @param ctx the parse tree
	 */
	void exitSetPassword(SystemAuthenticationParser.SetPasswordContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#verifyPassword}.
	 * @param ctx the parse tree
	 */
	void enterVerifyPassword(
		SystemAuthenticationParser.VerifyPasswordContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#verifyPassword}.
	 * @param ctx the parse tree
	 */
	void exitVerifyPassword(
		SystemAuthenticationParser.VerifyPasswordContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#allowAnonymous}.
	 * @param ctx the parse tree
	 */
	void enterAllowAnonymous(
		SystemAuthenticationParser.AllowAnonymousContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#allowAnonymous}.
	 * @param ctx the parse tree
	 */
	void exitAllowAnonymous(
		SystemAuthenticationParser.AllowAnonymousContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#abstainAnonymous}.
	 * @param ctx the parse tree
	 */
	void enterAbstainAnonymous(
		SystemAuthenticationParser.AbstainAnonymousContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#abstainAnonymous}.
	 * @param ctx the parse tree
	 */
	void exitAbstainAnonymous(
		SystemAuthenticationParser.AbstainAnonymousContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#denyAnonymous}.
	 * @param ctx the parse tree
	 */
	void enterDenyAnonymous(
		SystemAuthenticationParser.DenyAnonymousContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#denyAnonymous}.
	 * @param ctx the parse tree
	 */
	void exitDenyAnonymous(
		SystemAuthenticationParser.DenyAnonymousContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#trustClientProposedPropertyIn}.
	 * @param ctx the parse tree
	 */
	void enterTrustClientProposedPropertyIn(
		SystemAuthenticationParser.TrustClientProposedPropertyInContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#trustClientProposedPropertyIn}.
	 * @param ctx the parse tree
	 */
	void exitTrustClientProposedPropertyIn(
		SystemAuthenticationParser.TrustClientProposedPropertyInContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#trustClientProposedPropertyMatches}.
	 * @param ctx the parse tree
	 */
	void enterTrustClientProposedPropertyMatches(
		SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#trustClientProposedPropertyMatches}.
	 * @param ctx the parse tree
	 */
	void exitTrustClientProposedPropertyMatches(
		SystemAuthenticationParser.TrustClientProposedPropertyMatchesContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#ignoreClientProposedProperty}.
	 * @param ctx the parse tree
	 */
	void enterIgnoreClientProposedProperty(
		SystemAuthenticationParser.IgnoreClientProposedPropertyContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#ignoreClientProposedProperty}.
	 * @param ctx the parse tree
	 */
	void exitIgnoreClientProposedProperty(
		SystemAuthenticationParser.IgnoreClientProposedPropertyContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#principal}.
	 * @param ctx the parse tree
	 */
	void enterPrincipal(SystemAuthenticationParser.PrincipalContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#principal}.
	 * @param ctx the parse tree
	 */
	void exitPrincipal(SystemAuthenticationParser.PrincipalContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#password}.
	 * @param ctx the parse tree
	 */
	void enterPassword(SystemAuthenticationParser.PasswordContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#password}.
	 * @param ctx the parse tree
	 */
	void exitPassword(SystemAuthenticationParser.PasswordContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#role}.
	 * @param ctx the parse tree
	 */
	void enterRole(SystemAuthenticationParser.RoleContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#role}.
	 * @param ctx the parse tree
	 */
	void exitRole(SystemAuthenticationParser.RoleContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#lockPrincipal}.
	 * @param ctx the parse tree
	 */
	void enterLockPrincipal(
		SystemAuthenticationParser.LockPrincipalContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#lockPrincipal}.
	 * @param ctx the parse tree
	 */
	void exitLockPrincipal(
		SystemAuthenticationParser.LockPrincipalContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#property}.
	 * @param ctx the parse tree
	 */
	void enterProperty(SystemAuthenticationParser.PropertyContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#property}.
	 * @param ctx the parse tree
	 */
	void exitProperty(SystemAuthenticationParser.PropertyContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#propertyValue}.
	 * @param ctx the parse tree
	 */
	void enterPropertyValue(
		SystemAuthenticationParser.PropertyValueContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#propertyValue}.
	 * @param ctx the parse tree
	 */
	void exitPropertyValue(
		SystemAuthenticationParser.PropertyValueContext ctx);

	/**
	 * Enter a parse tree produced by {@link SystemAuthenticationParser#regex}.
	 * @param ctx the parse tree
	 */
	void enterRegex(SystemAuthenticationParser.RegexContext ctx);

	/**
	 * Exit a parse tree produced by {@link SystemAuthenticationParser#regex}.
	 * @param ctx the parse tree
	 */
	void exitRegex(SystemAuthenticationParser.RegexContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#roles}.
	 * @param ctx the parse tree
	 */
	void enterRoles(SystemAuthenticationParser.RolesContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#roles}.
	 * @param ctx the parse tree
	 */
	void exitRoles(SystemAuthenticationParser.RolesContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#propertyValues}.
	 * @param ctx the parse tree
	 */
	void enterPropertyValues(
		SystemAuthenticationParser.PropertyValuesContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#propertyValues}.
	 * @param ctx the parse tree
	 */
	void exitPropertyValues(
		SystemAuthenticationParser.PropertyValuesContext ctx);

	/**
	 * Enter a parse tree produced by
	 * {@link SystemAuthenticationParser#commands}.
	 * @param ctx the parse tree
	 */
	void enterCommands(SystemAuthenticationParser.CommandsContext ctx);

	/**
	 * Exit a parse tree produced by
	 * {@link SystemAuthenticationParser#commands}.
	 * @param ctx the parse tree
	 */
	void exitCommands(SystemAuthenticationParser.CommandsContext ctx);

	/**
	 * Enter a parse tree produced by {@link SystemAuthenticationParser#line}.
	 * @param ctx the parse tree
	 */
	void enterLine(SystemAuthenticationParser.LineContext ctx);

	/**
	 * Exit a parse tree produced by {@link SystemAuthenticationParser#line}.
	 * @param ctx the parse tree
	 */
	void exitLine(SystemAuthenticationParser.LineContext ctx);
}
