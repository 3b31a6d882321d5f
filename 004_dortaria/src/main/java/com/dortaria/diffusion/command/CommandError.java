/*
 * Represents a command failure as an ErrorType plus a context message, with value equality over
 * both. An error can be built from a type alone, which gives a shared instance per type with an
 * empty message. It can also come from an ErrorReason mapped back to its type, from a Throwable,
 * or from an SLF4J message pattern. A type's wire code is its reason's code, which the serialiser
 * uses to encode it.
 */
package com.dortaria.diffusion.command;

import com.dortaria.diffusion.client.callbacks.ErrorReason;
import com.dortaria.diffusion.utils.tuple.EncodedEnum;

import net.jcip.annotations.Immutable;
import net.jcip.annotations.ThreadSafe;

import org.slf4j.helpers.FormattingTuple;
import org.slf4j.helpers.MessageFormatter;

/**
 * Represents a command error.
 */
@Immutable
@ThreadSafe
public final class CommandError {

	/**
	 * Predefined error.
	 */
	public static enum ErrorType implements EncodedEnum<Integer> {
		COMMUNICATION_FAILURE(ErrorReason.COMMUNICATION_FAILURE),
		ACCESS_DENIED(ErrorReason.ACCESS_DENIED),
		TOPIC_TREE_REGISTRATION_CONFLICT(ErrorReason.TOPIC_TREE_REGISTRATION_CONFLICT);
		private final ErrorReason reason;
		/**
		 * Each constant builds its context-free error once, so create(type) returns the same
		 * instance every time.
		 */
		private final CommandError commandError = new CommandError(this);

		private ErrorType(ErrorReason reason) {
			this.reason = reason;
		}
		
		CommandError asCommandError() {
			return commandError;
		}
		
		ErrorReason getReason() {
			return reason;
		}

		@Override
		public Integer getValue() {
			return reason.getReasonCode();
		}
	}

	public static CommandError create(ErrorType type) {
		return type.asCommandError();
	}

	/**
	 * Create an error for a reason. A reason that no error type has becomes a
	 * COMMUNICATION_FAILURE.
	 */
	public static CommandError create(ErrorReason reason, String context) {
		// The type's reason is the receiver of equals, so a null reason matches none and also
		// falls back.
		for (ErrorType type : ErrorType.values()) {
			if (type.getReason().equals(reason)) {
				return new CommandError(type, context);
			}
		}
		return new CommandError(ErrorType.COMMUNICATION_FAILURE, context);
	}

	public static CommandError commandErrorForThrowable(Throwable reason) {
		// A CommandErrorException already carries its error, which is returned as is. Any other
		// throwable becomes a COMMUNICATION_FAILURE whose context is its localized message, or
		// empty when that is null, so the context is not null.
		if (reason instanceof CommandErrorException) {
			final CommandErrorException errorException = (CommandErrorException) reason;
			final CommandError commandError = errorException.getCommandError();
			return commandError;
		} else {
			final String message = reason.getLocalizedMessage();
			return create(ErrorType.COMMUNICATION_FAILURE, message == null ? "" : message);
		}
	}
	
	public static CommandError create(ErrorType type, String messagePattern, Object... messageArguments) {
		// Placeholders {} are filled from the arguments. A trailing Throwable argument, which
		// SLF4J sets aside rather than formatting, is rejected.
		final FormattingTuple tuple = MessageFormatter.arrayFormat(messagePattern, messageArguments);
		if (tuple.getThrowable() != null) {
			throw new IllegalArgumentException("Trailing throwable not supported");
		}
		return new CommandError(type, tuple.getMessage());
	}

	private final ErrorType type;
	private final String contextMessage;

	CommandError(ErrorType errorReason, String context) {
		this.type = errorReason;
		this.contextMessage = context;
	}

	CommandError(ErrorType errorReason) {
		this(errorReason, "");
	}

	public ErrorReason getErrorReason() {
		return type.getReason();
	}

	public String getDescription() {
		if (contextMessage.isEmpty()) {
			return type.toString();
		} else {
			return type.toString() + " " + contextMessage;
		}
	}

	ErrorType getType() {
		return type;
	}

	String getContextMessage() {
		return contextMessage;
	}

	@Override
	public int hashCode() {
		return type.hashCode() * 31 + contextMessage.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) {
			return true;
		} else if (o == null || o.getClass() != getClass()) {
			return false;
		} else {
			final CommandError other = (CommandError) o;
			return type.equals(other.type) && contextMessage.equals(other.contextMessage);
		}
	}

	@Override
	public String toString() {
		return String.format("%s[%s '%s']",
				getClass().getSimpleName(),
				type,
				contextMessage);
	}
}
