/*
 * Unchecked exception carrying a CommandError; its message joins the error's description and the
 * given source, as "ACCESS_DENIED ctx for source".
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.exceptions.UncheckedDiffusionException;

/**
 * Defines an exception that has an associated CommandError.
 */
public class CommandErrorException extends UncheckedDiffusionException {

	private final CommandError commandError;

	public CommandErrorException(CommandError commandError, String source) {
		super(commandError.getDescription() + " for " + source);
		this.commandError = commandError;
	}

	public CommandError getCommandError() {
		return commandError;
	}
}
