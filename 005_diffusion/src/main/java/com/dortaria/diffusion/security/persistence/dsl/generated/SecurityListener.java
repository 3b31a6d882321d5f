package com.dortaria.diffusion.security.persistence.dsl.generated;

import org.antlr.v4.runtime.tree.ParseTreeListener;

/**
 * This interface defines a complete listener for a parse tree produced by
 * {@link SecurityParser}.
 */
public interface SecurityListener extends ParseTreeListener {
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setRolesForAnonymousSessions}.
	 * @param ctx the parse tree
	 */
	void enterSetRolesForAnonymousSessions(SecurityParser.SetRolesForAnonymousSessionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setRolesForAnonymousSessions}.
	 * @param ctx the parse tree
	 */
	void exitSetRolesForAnonymousSessions(SecurityParser.SetRolesForAnonymousSessionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setRolesForNamedSessions}.
	 * @param ctx the parse tree
	 */
	void enterSetRolesForNamedSessions(SecurityParser.SetRolesForNamedSessionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setRolesForNamedSessions}.
	 * @param ctx the parse tree
	 */
	void exitSetRolesForNamedSessions(SecurityParser.SetRolesForNamedSessionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setPermissions}.
	 * @param ctx the parse tree
	 */
	void enterSetPermissions(SecurityParser.SetPermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setPermissions}.
	 * @param ctx the parse tree
	 */
	void exitSetPermissions(SecurityParser.SetPermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setDefaultPathPermissions}.
	 * @param ctx the parse tree
	 */
	void enterSetDefaultPathPermissions(SecurityParser.SetDefaultPathPermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setDefaultPathPermissions}.
	 * @param ctx the parse tree
	 */
	void exitSetDefaultPathPermissions(SecurityParser.SetDefaultPathPermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setPathPermissions}.
	 * @param ctx the parse tree
	 */
	void enterSetPathPermissions(SecurityParser.SetPathPermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setPathPermissions}.
	 * @param ctx the parse tree
	 */
	void exitSetPathPermissions(SecurityParser.SetPathPermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setRoleIncludes}.
	 * @param ctx the parse tree
	 */
	void enterSetRoleIncludes(SecurityParser.SetRoleIncludesContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setRoleIncludes}.
	 * @param ctx the parse tree
	 */
	void exitSetRoleIncludes(SecurityParser.SetRoleIncludesContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#removePermissionsForPath}.
	 * @param ctx the parse tree
	 */
	void enterRemovePermissionsForPath(SecurityParser.RemovePermissionsForPathContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#removePermissionsForPath}.
	 * @param ctx the parse tree
	 */
	void exitRemovePermissionsForPath(SecurityParser.RemovePermissionsForPathContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setLockingPrincipalForRole}.
	 * @param ctx the parse tree
	 */
	void enterSetLockingPrincipalForRole(SecurityParser.SetLockingPrincipalForRoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setLockingPrincipalForRole}.
	 * @param ctx the parse tree
	 */
	void exitSetLockingPrincipalForRole(SecurityParser.SetLockingPrincipalForRoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#isolatePath}.
	 * @param ctx the parse tree
	 */
	void enterIsolatePath(SecurityParser.IsolatePathContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#isolatePath}.
	 * @param ctx the parse tree
	 */
	void exitIsolatePath(SecurityParser.IsolatePathContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#deisolatePath}.
	 * @param ctx the parse tree
	 */
	void enterDeisolatePath(SecurityParser.DeisolatePathContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#deisolatePath}.
	 * @param ctx the parse tree
	 */
	void exitDeisolatePath(SecurityParser.DeisolatePathContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#languageVersion}.
	 * @param ctx the parse tree
	 */
	void enterLanguageVersion(SecurityParser.LanguageVersionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#languageVersion}.
	 * @param ctx the parse tree
	 */
	void exitLanguageVersion(SecurityParser.LanguageVersionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#role}.
	 * @param ctx the parse tree
	 */
	void enterRole(SecurityParser.RoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#role}.
	 * @param ctx the parse tree
	 */
	void exitRole(SecurityParser.RoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#path}.
	 * @param ctx the parse tree
	 */
	void enterPath(SecurityParser.PathContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#path}.
	 * @param ctx the parse tree
	 */
	void exitPath(SecurityParser.PathContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#lock}.
	 * @param ctx the parse tree
	 */
	void enterLock(SecurityParser.LockContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#lock}.
	 * @param ctx the parse tree
	 */
	void exitLock(SecurityParser.LockContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#setRole}.
	 * @param ctx the parse tree
	 */
	void enterSetRole(SecurityParser.SetRoleContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#setRole}.
	 * @param ctx the parse tree
	 */
	void exitSetRole(SecurityParser.SetRoleContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#globalPermission}.
	 * @param ctx the parse tree
	 */
	void enterGlobalPermission(SecurityParser.GlobalPermissionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#globalPermission}.
	 * @param ctx the parse tree
	 */
	void exitGlobalPermission(SecurityParser.GlobalPermissionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#pathPermission}.
	 * @param ctx the parse tree
	 */
	void enterPathPermission(SecurityParser.PathPermissionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#pathPermission}.
	 * @param ctx the parse tree
	 */
	void exitPathPermission(SecurityParser.PathPermissionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#roles}.
	 * @param ctx the parse tree
	 */
	void enterRoles(SecurityParser.RolesContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#roles}.
	 * @param ctx the parse tree
	 */
	void exitRoles(SecurityParser.RolesContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#globalPermissions}.
	 * @param ctx the parse tree
	 */
	void enterGlobalPermissions(SecurityParser.GlobalPermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#globalPermissions}.
	 * @param ctx the parse tree
	 */
	void exitGlobalPermissions(SecurityParser.GlobalPermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#pathPermissions}.
	 * @param ctx the parse tree
	 */
	void enterPathPermissions(SecurityParser.PathPermissionsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#pathPermissions}.
	 * @param ctx the parse tree
	 */
	void exitPathPermissions(SecurityParser.PathPermissionsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#version}.
	 * @param ctx the parse tree
	 */
	void enterVersion(SecurityParser.VersionContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#version}.
	 * @param ctx the parse tree
	 */
	void exitVersion(SecurityParser.VersionContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#commands}.
	 * @param ctx the parse tree
	 */
	void enterCommands(SecurityParser.CommandsContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#commands}.
	 * @param ctx the parse tree
	 */
	void exitCommands(SecurityParser.CommandsContext ctx);
	/**
	 * Enter a parse tree produced by {@link SecurityParser#line}.
	 * @param ctx the parse tree
	 */
	void enterLine(SecurityParser.LineContext ctx);
	/**
	 * Exit a parse tree produced by {@link SecurityParser#line}.
	 * @param ctx the parse tree
	 */
	void exitLine(SecurityParser.LineContext ctx);
}
